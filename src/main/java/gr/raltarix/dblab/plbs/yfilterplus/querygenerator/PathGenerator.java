package gr.raltarix.dblab.plbs.yfilterplus.querygenerator;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Generates random profile paths from a DTD's element declarations, starting at the first
 * declared element, the document's root.
 */
public class PathGenerator {

	private static final Pattern ELEMENT = Pattern.compile("<!ELEMENT\\s+(\\S+)\\s+([^>]*)>");
	private static final Pattern CONTENT_NAME = Pattern.compile("#?[A-Za-z_][\\w.\\-:]*");
	
	private Random random;
	private String rootElement;
	private Map<String, List<String>> elementChildren = new HashMap<String, List<String>>();
	
	public PathGenerator(String dtdFileName, int seed) {
		random = new Random(seed);
		String dtd;
		try {
			dtd = new String(Files.readAllBytes(Paths.get(dtdFileName)));
		}
		catch (IOException e) {
			throw new UncheckedIOException("Cannot read DTD " + dtdFileName, e);
		}
		
		Matcher element = ELEMENT.matcher(dtd);
		while (element.find()) {
			LinkedHashSet<String> children = new LinkedHashSet<String>();
			Matcher name = CONTENT_NAME.matcher(element.group(2));
			while (name.find()) {
				String child = name.group();
				if (!child.startsWith("#") && !child.equals("EMPTY") && !child.equals("ANY")) {
					children.add(child);
				}
			}
			if (rootElement == null) {
				rootElement = element.group(1);
			}
			elementChildren.put(element.group(1), new ArrayList<String>(children));
		}
	}
	
	/**
	 * A path from the root down that ends at an element with no children, or earlier at random.
	 * Each step is * with wildcardPercent chance and joined by // with descendantPercent chance.
	 */
	public String generateSingleQuery(int wildcardPercent, int descendantPercent) {
		StringBuilder query = new StringBuilder();
		String element = rootElement;
		while (true) {
			query.append(random.nextInt(100) < descendantPercent ? "//" : "/");
			query.append(random.nextInt(100) < wildcardPercent ? "*" : element);
			
			List<String> children = elementChildren.get(element);
			if (children == null || children.isEmpty()) {
				return query.toString();
			}
			int next = random.nextInt(children.size() + 1);
			if (next == children.size()) {
				return query.toString();
			}
			element = children.get(next);
		}
	}
	
}
