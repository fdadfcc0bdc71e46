package gr.raltarix.dblab.plbs.yfilter.operators;

import gr.raltarix.dblab.plbs.yfilterplus.queryparser.Predicate;
import gr.raltarix.dblab.plbs.yfilterplus.queryparser.xpathparser.SimplePredicate;
import gr.raltarix.dblab.plbs.yfilterplus.xmltree.ParsingContext;

import java.util.ArrayList;

/**
 * PredicateEvaluation evaluates predicates against parsing contexts.
 */
public class PredicateEvaluation {
    
    /**
     * evaluate the predicate list
     * @param predicates The predicate list at some node
     * @param queryPathContext The parsing context for the path from root node to current node
     * @return true if the predicate list is satisfied
     */
    public static boolean evaluatePath (Predicate [] predicates,
                                        ArrayList queryPathContext) {
        
        // An empty predicate array satisfies the path.
        int size = predicates.length;
        int i;
        for (i = 0; i < size; i++) {
            Predicate p = predicates[i];
            int level = p.getLevel ();
            // A predicate's level indexes the context list, so it must be less than the list size
            // or get throws.
            ParsingContext context = (ParsingContext)queryPathContext.get (level);
            boolean result = evaluatePredicate (p, context);
            
            if (result == false) {
                /**
                 * Some predicate is not satisfied, then return false immediately.
                 */
                break;
            }
        }
        // i reaches size only when no predicate failed.
        if (i < size)
            return false;
        return true;
    }

    /**
     * Evaluate simple predicate
     * @param p SimplePredicate expression
     * @param context parsing context for the evaluation node 
     * @return true if the simple predicate is satisfied
     */
    public static boolean evaluatePredicate (Predicate p, ParsingContext context) {
        // Type 'a' tests an attribute and 'p' tests the node position. Any other type is treated
        // as a test on the element's text.
        if (p.getType () == 'a') {
            String attrName = p.getAttrName ();
            String realValue = context.getAttributeValue (attrName);
            if (realValue == null) {
                // there is no such attribute
                return false;
            }
            String predicateValue = p.getStringValue ();
            if ( predicateValue == null ) {
                /**
                 * this is an attribute existence-test expression.
                 */
                return true;
            }
            // This is an exact, case-sensitive string match with no numeric comparison, so "1.0"
            // does not match "1".
            if (realValue.equals (predicateValue) == false) {
                return false;
            }
        } else if (p.getType () == 'p') {
            char op = p.getOperator ();
            int targetValue = p.getValue ();
            int position = context.getPosition ();
            
            // Position is checked against the target, e.g. position 3 fails LT 3 but passes LE 3.
            // An operator matching none of these branches leaves the predicate satisfied.
            if (op == SimplePredicate.OPERATOR_EQ) {
                if (position != targetValue) {
                    return false;
                }
            } else if (op == SimplePredicate.OPERATOR_NE) {
                if (position == targetValue) {
                    return false;
                }
            } else if (op == SimplePredicate.OPERATOR_LT) {
                if (position >= targetValue) {
                    return false;
                }
            } else if (op == SimplePredicate.OPERATOR_LE) {
                if (position > targetValue) {
                    return false;
                }
            } else if (op == SimplePredicate.OPERATOR_GT) {
                if (position <= targetValue) {
                    return false;
                }
            } else if (op == SimplePredicate.OPERATOR_GE) {
                if (position < targetValue) {
                    return false;
                }
            }
        } else {
            // An element without text data fails even a plain existence test.
            if (context.hasElementData () == false) {
                return false;
            }
            String predicateValue = p.getStringValue ();
            if ( predicateValue == null ) {
                /**
                 * this is an element node text existence-test expression.
                 */
                return true;
            }
            if (context.textDataEquals (predicateValue) == false) {
                return false;
            }
        }
        return true;
    }
    
}
