package com.melnevo.service.findings.badge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/** Tests the finding badges, which are filled from the SVG templates of the badge creator base. */
class FindingBadgeCreatorTest {

	/** All counts are filled in, no placeholder is left and the result is well-formed SVG. */
	@Test
	void fillsCountsIntoTemplate() throws Exception {
		String badge = new FindingBadgeCreator(3, 12, 1, false).createBadge();

		assertFalse(badge.contains("${"), badge);
		Document document = parse(badge);
		assertEquals("svg", document.getDocumentElement().getTagName());
		String texts = collectTexts(document);
		assertTrue(texts.contains("|3|") && texts.contains("|12|") && texts.contains("|1|"), texts);
	}

	/** Zero counts are hidden: a badge without findings is the gray one, a zero segment gets no text. */
	@Test
	void hidesZeroCounts() throws Exception {
		assertTrue(collectTexts(parse(new FindingBadgeCreator(0, 0, 0, false).createBadge())).contains("|none|"));

		String badge = new FindingBadgeCreator(5, 0, 0, false).createBadge();
		String texts = collectTexts(parse(badge));
		assertTrue(texts.contains("|5|"), texts);
		assertFalse(texts.contains("|0|"), texts);
		assertFalse(badge.contains("${"), badge);
	}

	/** Parses the SVG. */
	private static Document parse(String svg) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(svg.getBytes(StandardCharsets.UTF_8)));
	}

	/** Returns the contents of all text elements, each enclosed in bars. */
	private static String collectTexts(Document document) {
		StringBuilder builder = new StringBuilder("|");
		NodeList texts = document.getElementsByTagName("text");
		for (int i = 0; i < texts.getLength(); i++) {
			builder.append(texts.item(i).getTextContent()).append('|');
		}
		return builder.toString();
	}
}
