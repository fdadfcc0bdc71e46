/*
 * Tests the XPath filter against fixed NITF documents. For each run a filter is cleared, given a
 * document, has its streams allocated, is parsed, and is then asked for the ids of matched
 * queries. The cases cover child and descendant steps, wildcards, attribute, text and position
 * predicates, query deletion, one query kept by two filters, and syntax that must be rejected.
 */
package gr.raltarix.dblab.plbs.yfilter.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import gr.raltarix.dblab.plbs.yfilterplus.queryparser.Query;
import gr.raltarix.dblab.plbs.yfilterplus.queryparser.XPQuery;
import gr.raltarix.dblab.plbs.yfilterplus.xmltree.XMLTree;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

class EXfilterBasicTest {

	private static final XMLTree DOC1 = new XMLTree("xmldocs/outFile1.xml");
	private static final XMLTree DOC2 = new XMLTree("xmldocs/outFile2.xml");
	
	private static List<Integer> filter(EXfilterBasic filter, XMLTree doc) {
		// clear drops results from the previous document, so one filter can be run again on
		// another document.
		filter.clear();
		filter.setXMLTree(doc);
		filter.allocateStreams();
		filter.startParsing();
		return filter.getMatchedQueries();
	}
	
	/**
	 * Taken together, the expected results describe DOC1. Its root nitf has version 2.5, and
	 * head/title reads "Harbour reopens after storm". An urgency element has ed-urg 2, hl1 sits
	 * deeper than three levels, docdata holds no text, and p elements reach position 2 but never
	 * 3.
	 */
	@ParameterizedTest
	@CsvSource(delimiter = '|', value = {
		"/nitf/head/title | true",
		"/nitf/title | false",
		"//title | true",
		"/nitf//hl1 | true",
		"/head | false",
		"/nitf/*/title | true",
		"/*/*/hl1 | false",
		"/nitf[@version] | true",
		"/nitf[@lang] | false",
		"/nitf/head/docdata/urgency[@ed-urg=\"2\"] | true",
		"/nitf/head/docdata/urgency[@ed-urg='5'] | false",
		"/nitf/head/title[text()] | true",
		"/nitf/head/docdata[text()] | false",
		"/nitf/head/title[text()=\"Harbour reopens after storm\"] | true",
		"/nitf/head/title[text()=\"Harbour\"] | false",
		"//p[2] | true",
		"//p[3] | false",
		"//p[position()!=1] | true",
		"/nitf/body/body.content/p[position()<1] | false",
		"//p[position()<=1] | true",
		"//p[position()>2] | false",
		"//p[position()>=2] | true",
		"/nitf[@version=\"2.5\"]/head/title | true",
		"/nitf[@version=\"3\"]/head/title | false",
	})
	void queryMatchesDocumentByPathAndPredicates(String xpath, boolean expected) {
		EXfilterBasic filter = new EXfilterBasic();
		filter.addQuery(XPQuery.parseQuery(xpath, -1));
		assertEquals(expected, !filter(filter, DOC1).isEmpty(), xpath);
	}
	
	@Test
	void deletedQueryAndEarlierDocumentNoLongerMatch() {
		EXfilterBasic filter = new EXfilterBasic();
		Query title = XPQuery.parseQuery("/nitf/head/title", -1);
		Query urgent = XPQuery.parseQuery("//urgency[@ed-urg=\"2\"]", -1);
		filter.addQuery(title);
		filter.addQuery(urgent);
		// The matched ids are expected in the order the queries were added.
		assertEquals(List.of(title.getQueryId(), urgent.getQueryId()), filter(filter, DOC1));
		
		// After the deletion only the urgency query matches DOC1, and DOC2 matches neither query,
		// which shows clear does not carry over the earlier match.
		filter.deleteQuery(title, title.getQueryId());
		assertEquals(List.of(urgent.getQueryId()), filter(filter, DOC1));
		assertEquals(List.of(), filter(filter, DOC2));
	}
	
	@Test
	void queryKeptByTwoFiltersIsReportedByEachUnderTheIdThatFilterKeepsItUnder() {
		Query title = XPQuery.parseQuery("/nitf/head/title", -1);
		EXfilterBasic first = new EXfilterBasic();
		EXfilterBasic second = new EXfilterBasic();
		first.addQuery(title);
		second.addQuery(XPQuery.parseQuery("/nitf/head/hl1", -1));
		// The second filter holds another query first, so the same query object may get a
		// different id there, yet getQuery maps each filter's matched id back to it.
		second.addQuery(title);
		for (EXfilterBasic filter : List.of(first, second)) {
			List<Integer> matched = filter(filter, DOC1);
			assertEquals(1, matched.size());
			assertSame(title, filter.getQuery(matched.get(0)));
		}
	}
	
	@ParameterizedTest
	@ValueSource(strings = {"", "nitf", "/", "/nitf[", "/nitf[foo]", "/nitf[position() ~ 2]"})
	void badSyntaxIsRejected(String xpath) {
		assertThrows(IllegalArgumentException.class, () -> XPQuery.parseQuery(xpath, -1));
	}
	
}
