/*
 * Parses a profile's XPath from left to right with one cursor. Each step must start with / or //,
 * then a name or *, then any bracketed predicates, which take the index of that step as their
 * level. A predicate body is tried as an attribute, a text, a position and a bare number test, in
 * that order. Malformed input throws IllegalArgumentException with the offset of the problem.
 */
package gr.raltarix.dblab.plbs.yfilterplus.queryparser;

import gr.raltarix.dblab.plbs.yfilterplus.queryparser.xpathparser.SimplePredicate;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses a profile's XPath: steps /name or //name (* for any name), each followed by predicates
 * [@a], [@a="v"], [text()], [text()="v"], [position() OP n] or [n].
 */
public class XPQuery {

	private static final String NAME = "[A-Za-z_][\\w.\\-:]*";
	/**
	 * An optional = and a value in double or single quotes; in ATTRIBUTE the name is group 1, so
	 * the value is group 2 or 3, and with no value both are null.
	 */
	private static final String VALUE = "(?:\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'))?";
	private static final Pattern STEP_NAME = Pattern.compile("\\*|" + NAME);
	private static final Pattern ATTRIBUTE = Pattern.compile("@(" + NAME + ")" + VALUE);
	private static final Pattern TEXT = Pattern.compile("text\\(\\)" + VALUE);
	private static final Pattern POSITION = Pattern.compile("position\\(\\)\\s*(!=|<=|>=|=|<|>)\\s*(\\d+)");
	private static final Pattern NUMBER = Pattern.compile("\\d+");
	
	/** Throws IllegalArgumentException that says what is wrong with xpath */
	public static Query parseQuery(String xpath, int queryId) {
		List<String> stepNames = new ArrayList<String>();
		List<Boolean> descendantSteps = new ArrayList<Boolean>();
		List<Predicate> predicates = new ArrayList<Predicate>();
		// For "/a//b[@id='x']": 'a' ends at 2, "//" moves i to 4, 'b' ends at 5, and the bracket
		// closes at 13. The result is steps [a, b], descendant flags [false, true] and an
		// attribute test on id equal to x at level 1.
		int i = 0;
		int length = xpath.length();
		
		// Without this check an empty string would yield a query with no steps.
		if (length == 0) {
			throw new IllegalArgumentException("Empty XPath query");
		}
		while (i < length) {
			if (xpath.charAt(i) != '/') {
				throw new IllegalArgumentException("Expected / at " + i + " in " + xpath);
			}
			boolean descendant = xpath.startsWith("//", i);
			i += descendant ? 2 : 1;
			// The region anchors lookingAt at i, so a trailing "/" fails here.
			Matcher name = STEP_NAME.matcher(xpath).region(i, length);
			if (!name.lookingAt()) {
				throw new IllegalArgumentException("Expected an element name or * at " + i + " in " + xpath);
			}
			stepNames.add(name.group());
			descendantSteps.add(descendant);
			i = name.end();
			
			while (i < length && xpath.charAt(i) == '[') {
				int end = closingBracket(xpath, i);
				predicates.add(parsePredicate(xpath.substring(i + 1, end).trim(), stepNames.size() - 1, xpath));
				i = end + 1;
			}
		}
		
		boolean[] descendants = new boolean[descendantSteps.size()];
		for (int step = 0; step < descendants.length; step++) {
			descendants[step] = descendantSteps.get(step);
		}
		return new Query(stepNames.toArray(new String[0]), descendants, predicates.toArray(new Predicate[0]), queryId);
	}
	
	/** The index of the ] that closes the [ at start, passing over quoted values */
	private static int closingBracket(String xpath, int start) {
		// Holds the open quote character, so a ] inside a value such as [@a="x]y"] does not close
		// the bracket.
		char quote = 0;
		for (int i = start + 1; i < xpath.length(); i++) {
			char c = xpath.charAt(i);
			if (quote != 0) {
				if (c == quote) {
					quote = 0;
				}
			}
			else if (c == '"' || c == '\'') {
				quote = c;
			}
			else if (c == ']') {
				return i;
			}
		}
		throw new IllegalArgumentException("Unclosed [ at " + start + " in " + xpath);
	}
	
	private static Predicate parsePredicate(String body, int level, String xpath) {
		Matcher m;
		if ((m = ATTRIBUTE.matcher(body)).matches()) {
			return new Predicate(level, 'a', m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
		}
		if ((m = TEXT.matcher(body)).matches()) {
			return new Predicate(level, 't', null, m.group(1) != null ? m.group(1) : m.group(2));
		}
		if ((m = POSITION.matcher(body)).matches()) {
			return new Predicate(level, toOperator(m.group(1)), Integer.parseInt(m.group(2)));
		}
		// A bare [n] is taken as position() = n.
		if (NUMBER.matcher(body).matches()) {
			return new Predicate(level, SimplePredicate.OPERATOR_EQ, Integer.parseInt(body));
		}
		throw new IllegalArgumentException("Unknown predicate [" + body + "] in " + xpath);
	}
	
	private static char toOperator(String operator) {
		switch (operator) {
			case "!=": return SimplePredicate.OPERATOR_NE;
			case "<": return SimplePredicate.OPERATOR_LT;
			case "<=": return SimplePredicate.OPERATOR_LE;
			case ">": return SimplePredicate.OPERATOR_GT;
			case ">=": return SimplePredicate.OPERATOR_GE;
			// Only "=" reaches the default, since POSITION accepts just these six operators.
			default: return SimplePredicate.OPERATOR_EQ;
		}
	}
	
}
