package gr.raltarix.dblab.plbs.yfilterplus.queryparser;

/**
 * One predicate of a query's step. Type 'a' tests an attribute, 'p' the element's position and
 * 't' the element's text. The level is the index of the step it follows, 0 for the first.
 */
public class Predicate {

	private int level;
	private char type;
	private String attrName;
	private String stringValue;
	private char operator;
	private int value;
	
	/** An attribute or text predicate; a null stringValue is an existence test */
	public Predicate(int level, char type, String attrName, String stringValue) {
		this.level = level;
		this.type = type;
		this.attrName = attrName;
		this.stringValue = stringValue;
	}
	
	/** A position predicate */
	public Predicate(int level, char operator, int value) {
		this.level = level;
		this.type = 'p';
		this.operator = operator;
		this.value = value;
	}
	
	public int getLevel() {
		return level;
	}
	
	public char getType() {
		return type;
	}
	
	public String getAttrName() {
		return attrName;
	}
	
	public String getStringValue() {
		return stringValue;
	}
	
	public char getOperator() {
		return operator;
	}
	
	public int getValue() {
		return value;
	}
	
}
