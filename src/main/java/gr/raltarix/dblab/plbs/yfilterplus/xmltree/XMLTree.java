package gr.raltarix.dblab.plbs.yfilterplus.xmltree;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * One XML document, read whole from a file. It keeps the document's bytes, so it can be sent to
 * another JVM and parsed there.
 */
public class XMLTree implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private String fileName;
	private byte[] content;
	
	public XMLTree(String fileName) {
		this.fileName = fileName;
		try {
			content = Files.readAllBytes(Paths.get(fileName));
		}
		catch (IOException e) {
			throw new UncheckedIOException("Cannot read XML document " + fileName, e);
		}
	}
	
	/** A new stream over the document's bytes */
	public InputStream getInputStream() {
		return new ByteArrayInputStream(content);
	}
	
	public String getFileName() {
		return fileName;
	}
	
}
