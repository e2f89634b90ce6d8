/*
 * Reads an XML report string with a SAX parser that refuses DOCTYPE declarations, and turns every
 * element named Rule that has an id attribute into a ParasoftCppTestRule keyed by that id. A
 * missing or unreadable severity becomes 0.
 */
package com.melnevo.index.upload.parasoft;

import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the rules of a Parasoft C/C++test XML report: the "Rule" elements with the attributes id, desc, cat and sev.
 */
public class ParasoftCppTestRuleParser {

	/** Parses the report and returns its rules by ID. */
	public Map<String, ParasoftCppTestRule> parse(String report) throws SAXException, IOException {
		// Insertion order follows the document; a repeated id replaces the earlier rule but keeps
		// its first position.
		Map<String, ParasoftCppTestRule> rules = new LinkedHashMap<>();
		SAXParser parser;
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			// A report containing any DOCTYPE then fails with a SAXException.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			parser = factory.newSAXParser();
		} catch (ParserConfigurationException e) {
			// Wrapping lets callers handle only SAXException and IOException.
			throw new SAXException(e);
		}
		parser.parse(new InputSource(new StringReader(report)), new DefaultHandler() {
			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) {
				String id = attributes.getValue("id");
				// Matching is on the qualified name, so a prefixed tag such as p:Rule is skipped,
				// as is a Rule without id.
				if ("Rule".equals(qName) && id != null) {
					rules.put(id, new ParasoftCppTestRule(id, attributes.getValue("desc"), attributes.getValue("cat"),
							parseSeverity(attributes.getValue("sev"))));
				}
			}
		});
		return rules;
	}

	/**
	 * Yields 0 when sev is absent or not an integer, which the rule maps to yellow; " 2 " trims to
	 * 2 and becomes red.
	 */
	private static int parseSeverity(String severity) {
		if (severity == null) {
			return 0;
		}
		try {
			return Integer.parseInt(severity.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
