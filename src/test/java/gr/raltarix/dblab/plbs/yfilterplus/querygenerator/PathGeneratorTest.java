/*
 * Draws 200 paths from the NITF DTD and checks each one. Every path must start at nitf, and each
 * step must name an element listed in its parent's ELEMENT declaration. The paths must vary and
 * include one known full-depth path. A sample document valid against the DTD must then match every
 * generated query.
 */
package gr.raltarix.dblab.plbs.yfilterplus.querygenerator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gr.raltarix.dblab.plbs.yfilter.filter.EXfilterBasic;
import gr.raltarix.dblab.plbs.yfilterplus.queryparser.Query;
import gr.raltarix.dblab.plbs.yfilterplus.queryparser.XPQuery;
import gr.raltarix.dblab.plbs.yfilterplus.xmltree.XMLTree;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class PathGeneratorTest {

	@Test
	void generatedPathsParseAndFollowTheDtdFromItsRoot() throws Exception {
		String dtd = new String(Files.readAllBytes(Paths.get("nitf-2-5.dtd")));
		PathGenerator pg = new PathGenerator("nitf-2-5.dtd", 0);
		EXfilterBasic filter = new EXfilterBasic();
		Set<String> paths = new HashSet<String>();
		for (int i = 0; i < 200; i++) {
			String path = pg.generateSingleQuery(0, 0);
			paths.add(path);
			// Dropping the leading slash keeps split from producing an empty first step.
			String[] steps = path.substring(1).split("/");
			assertEquals("nitf", steps[0], path);
			for (int step = 1; step < steps.length; step++) {
				// Dots are escaped because names such as body.head contain them, \b keeps a child
				// name from matching inside a longer name, and (?s) lets the pattern span DTD
				// lines.
				assertTrue(dtd.matches("(?s).*<!ELEMENT " + steps[step - 1].replace(".", "\\.") + " \\([^>]*\\b"
						+ steps[step].replace(".", "\\.") + "\\b.*"), path);
			}
			filter.addQuery(XPQuery.parseQuery(path, -1));
		}
		assertTrue(paths.size() > 5, "only " + paths);
		assertTrue(paths.contains("/nitf/body/body.head/hedline/hl1"), "no full-depth path in " + paths);
		
		// Each path names elements that the document, valid against the DTD, holds
		filter.setXMLTree(new XMLTree("xmldocs/outFile1.xml"));
		filter.allocateStreams();
		filter.startParsing();
		// Repeated paths are added as separate queries, so all 200 queries must match, not only
		// the distinct paths.
		assertEquals(200, filter.getMatchedQueries().size());
	}
	
}
