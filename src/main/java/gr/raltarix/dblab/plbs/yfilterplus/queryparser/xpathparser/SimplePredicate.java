package gr.raltarix.dblab.plbs.yfilterplus.queryparser.xpathparser;

/**
 * The comparison operators of a position predicate, as Predicate.getOperator returns them.
 */
public class SimplePredicate {

	public static final char OPERATOR_EQ = '=';
	public static final char OPERATOR_NE = '!';
	public static final char OPERATOR_LT = '<';
	public static final char OPERATOR_LE = 'l';
	public static final char OPERATOR_GT = '>';
	public static final char OPERATOR_GE = 'g';
	
}
