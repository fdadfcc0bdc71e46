package gr.raltarix.dblab.plbs.yfilter.filter;

import gr.raltarix.dblab.plbs.yfilter.operators.PredicateEvaluation;
import gr.raltarix.dblab.plbs.yfilterplus.queryparser.Query;
import gr.raltarix.dblab.plbs.yfilterplus.xmltree.ParsingContext;
import gr.raltarix.dblab.plbs.yfilterplus.xmltree.XMLTree;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Filters one document at a time against the queries it keeps: a query matches when its steps
 * match some path from the document's root down to an element and its predicates hold there.
 */
public class EXfilterBasic {

	private Map<Integer, Query> queries = new TreeMap<Integer, Query>();
	private int nextQueryId = 0;
	
	private XMLTree xmlTree;
	private InputStream input;
	private List<ParsingContext> elements = new ArrayList<ParsingContext>();
	private ArrayList<Integer> matchedQueries = new ArrayList<Integer>();
	
	/** Keeps q under a new id, which becomes q's query id */
	public int addQuery(Query q) {
		q.setQueryId(nextQueryId);
		queries.put(nextQueryId, q);
		return nextQueryId++;
	}
	
	public void deleteQuery(Query q, int queryId) {
		queries.remove(queryId);
	}
	
	public Query getQuery(int queryId) {
		return queries.get(queryId);
	}
	
	/** Forgets the last document and its matches */
	public void clear() {
		xmlTree = null;
		input = null;
		elements.clear();
		matchedQueries = new ArrayList<Integer>();
	}
	
	public void setXMLTree(XMLTree xmlTree) {
		this.xmlTree = xmlTree;
	}
	
	public void allocateStreams() {
		input = xmlTree.getInputStream();
	}
	
	/** Parses the document, then collects the id under which each matching kept query is kept, once */
	public void startParsing() {
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(input, new DefaultHandler() {
				private ParsingContext current = null;
				
				@Override
				public void startElement(String uri, String localName, String qName, Attributes attrs) {
					Map<String, String> attributes = new HashMap<String, String>();
					for (int i = 0; i < attrs.getLength(); i++) {
						attributes.put(attrs.getQName(i), attrs.getValue(i));
					}
					current = new ParsingContext(qName, attributes, current);
					elements.add(current);
				}
				
				@Override
				public void endElement(String uri, String localName, String qName) {
					current = current.getFather();
				}
				
				@Override
				public void characters(char[] ch, int start, int length) {
					current.appendElementData(ch, start, length);
				}
			});
		}
		catch (Exception e) {
			throw new IllegalArgumentException("Cannot parse XML document " + xmlTree.getFileName(), e);
		}
		
		for (Map.Entry<Integer, Query> kept : queries.entrySet()) {
			for (ParsingContext element : elements) {
				if (matches(kept.getValue(), pathTo(element), 0, -1, new ArrayList<ParsingContext>())) {
					matchedQueries.add(kept.getKey());
					break;
				}
			}
		}
	}
	
	public ArrayList<Integer> getMatchedQueries() {
		return matchedQueries;
	}
	
	/** The contexts from the document's root down to element */
	private static ParsingContext[] pathTo(ParsingContext element) {
		int length = 0;
		for (ParsingContext c = element; c != null; c = c.getFather()) {
			length++;
		}
		ParsingContext[] path = new ParsingContext[length];
		for (ParsingContext c = element; c != null; c = c.getFather()) {
			path[--length] = c;
		}
		return path;
	}
	
	/**
	 * Tries each place on the path for the given step after the previous step's place, and
	 * evaluates the predicates once every step has a place and the last one is the path's end.
	 * contexts holds the places chosen so far, indexed by step.
	 */
	private static boolean matches(Query q, ParsingContext[] path, int step, int previous, ArrayList<ParsingContext> contexts) {
		String[] stepNames = q.getStepNames();
		if (step == stepNames.length) {
			return previous == path.length - 1 && PredicateEvaluation.evaluatePath(q.getPredicates(), contexts);
		}
		int last = q.getDescendantSteps()[step] ? path.length - 1 : Math.min(previous + 1, path.length - 1);
		for (int i = previous + 1; i <= last; i++) {
			if (stepNames[step].equals("*") || stepNames[step].equals(path[i].getElementName())) {
				contexts.add(path[i]);
				if (matches(q, path, step + 1, i, contexts)) {
					return true;
				}
				contexts.remove(contexts.size() - 1);
			}
		}
		return false;
	}
	
}
