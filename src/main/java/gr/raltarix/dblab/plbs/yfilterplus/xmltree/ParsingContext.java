package gr.raltarix.dblab.plbs.yfilterplus.xmltree;

import java.util.HashMap;
import java.util.Map;

/**
 * One element met while parsing a document: its name, attributes, position among its same-named
 * siblings and its own text. The father links the element's path up to the document's root.
 */
public class ParsingContext {

	private String elementName;
	private Map<String, String> attributes;
	private int position;
	private ParsingContext father;
	private StringBuilder elementData = new StringBuilder();
	// How many children of each name have been met so far
	private Map<String, Integer> childCounts = new HashMap<String, Integer>();
	
	public ParsingContext(String elementName, Map<String, String> attributes, ParsingContext father) {
		this.elementName = elementName;
		this.attributes = attributes;
		this.father = father;
		if (father == null) {
			position = 1;
		}
		else {
			position = father.childCounts.merge(elementName, 1, Integer::sum);
		}
	}
	
	public void appendElementData(char[] ch, int start, int length) {
		elementData.append(ch, start, length);
	}
	
	/** Returns the attribute's value, or null when the element has no such attribute */
	public String getAttributeValue(String attrName) {
		return attributes.get(attrName);
	}
	
	/** 1-based position among the siblings of the same name */
	public int getPosition() {
		return position;
	}
	
	/** Whether the element has non-blank text of its own */
	public boolean hasElementData() {
		return !elementData.toString().isBlank();
	}
	
	/** Whether the element's own text, trimmed, equals value */
	public boolean textDataEquals(String value) {
		return elementData.toString().trim().equals(value);
	}
	
	public String getElementName() {
		return elementName;
	}
	
	public ParsingContext getFather() {
		return father;
	}
	
}
