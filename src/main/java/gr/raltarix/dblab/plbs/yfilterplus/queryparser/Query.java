package gr.raltarix.dblab.plbs.yfilterplus.queryparser;

import gr.raltarix.dblab.plbs.index.EndUser;

/**
 * One parsed profile: its steps, each an element name or * reached as a child (/) or as a
 * descendant (//) of the step before, and the predicates on them.
 */
public class Query {

	private String[] stepNames;
	private boolean[] descendantSteps;
	private Predicate[] predicates;
	private int queryId;
	private EndUser user;
	
	public Query(String[] stepNames, boolean[] descendantSteps, Predicate[] predicates, int queryId) {
		this.stepNames = stepNames;
		this.descendantSteps = descendantSteps;
		this.predicates = predicates;
		this.queryId = queryId;
	}
	
	public String[] getStepNames() {
		return stepNames;
	}
	
	public boolean[] getDescendantSteps() {
		return descendantSteps;
	}
	
	public Predicate[] getPredicates() {
		return predicates;
	}
	
	public int getQueryId() {
		return queryId;
	}
	
	public void setQueryId(int queryId) {
		this.queryId = queryId;
	}
	
	public EndUser getUser() {
		return user;
	}
	
	public void setUser(EndUser user) {
		this.user = user;
	}
	
}
