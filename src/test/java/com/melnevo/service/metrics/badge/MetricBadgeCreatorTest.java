/*
 * Builds a MetricAssessment for a chosen metric entry, value and rating, renders it with
 * MetricBadgeCreator.createBadge, and parses the SVG with the JDK DOM parser, so malformed output
 * fails the test. The texts and rect fill colors are each flattened into one "|a|b|" string, which
 * the tests compare exactly or search for one color.
 */
package com.melnevo.service.metrics.badge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThreshold;
import org.solmerio.engine.index.resource.metrics.values.IMetricValue;
import org.solmerio.engine.index.resource.metrics.values.MetricValueBase;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.melnevo.index.metrics.assessment.ETrend;
import com.melnevo.index.metrics.assessment.MetricAssessment;

/** Tests the metric badges rendered as SVG from the velocity template. */
class MetricBadgeCreatorTest {

	/** A ratio metric shows its value as percentage in the color of its rating, beside its name and description. */
	@Test
	void rendersNumericValueInRatingColor() throws Exception {
		MetricDirectorySchemaEntry entry = new MetricDirectorySchemaEntry("Coverage", "Covered & coverable lines",
				MetricDirectorySchemaEntry.EAggregation.SUM, EMetricValueType.NUMERIC,
				EnumSet.of(EMetricProperty.RATIO_METRIC));

		// The raw value 0.25 of a ratio metric is expected as "25%"; the description holds an
		// ampersand, so parsing fails should it be written unescaped.
		Document badge = parse(MetricBadgeCreator.createBadge(assessment(entry, 0.25, ETrafficLightColor.RED)));

		assertEquals("svg", badge.getDocumentElement().getTagName());
		assertEquals("|Coverage|25%|", texts(badge));
		// The surrounding bars make the red hex match a whole fill attribute, not part of another
		// one.
		assertTrue(fills(badge).contains("|" + ETrafficLightColor.RED.getHexValue() + "|"), fills(badge));
	}

	/** An assessment metric gets one segment per occurring color with its share; absent colors get none. */
	@Test
	void rendersAssessmentSharesPerColor() throws Exception {
		MetricDirectorySchemaEntry entry = new MetricDirectorySchemaEntry("Clone Coverage", "Clones",
				MetricDirectorySchemaEntry.EAggregation.SUM, EMetricValueType.ASSESSMENT,
				EnumSet.noneOf(EMetricProperty.class));
		// Counts 1 red and 3 green out of 4, so the expected shares are 1/4 = 25% and 3/4 = 75%,
		// red's text before green's.
		Assessment value = new Assessment();
		value.add(ETrafficLightColor.RED, 1);
		value.add(ETrafficLightColor.GREEN, 3);

		Document badge = parse(MetricBadgeCreator.createBadge(assessment(entry, value, ETrafficLightColor.RED)));

		assertEquals("|Clone Coverage|25%|75%|", texts(badge));
		// Yellow has no count, so no rectangle may carry its color anywhere in the fills.
		assertFalse(fills(badge).contains(ETrafficLightColor.YELLOW.getHexValue()), fills(badge));
	}

	/** Creates the assessment of the value as the assessment computation does. */
	@SuppressWarnings("unchecked")
	private static MetricAssessment assessment(MetricDirectorySchemaEntry entry, Object value,
			ETrafficLightColor rating) {
		IMetricValue<?> metricValue = MetricValueBase.createWithRawValue(entry, value);
		// The cast is unchecked because createWithRawValue yields a wildcard type; the trend, the
		// "-" text and a threshold holding only the metric name are fixed, as the tests look only
		// at value and rating.
		return new MetricAssessment((IMetricValue<Object>) metricValue, rating, ETrend.NA, "-",
				new EvaluatedMetricThreshold(new MetricThreshold(entry.getName()), null, null, null));
	}

	private static Document parse(String svg) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(svg.getBytes(StandardCharsets.UTF_8)));
	}

	/** Returns the texts of the badge as "|a|b|". */
	private static String texts(Document document) {
		StringBuilder result = new StringBuilder("|");
		// The default factory is not namespace-aware, so elements match on the literal tag name
		// "text" whatever namespace the SVG declares.
		NodeList texts = document.getElementsByTagName("text");
		for (int i = 0; i < texts.getLength(); i++) {
			// Trimming drops the template's whitespace around each text.
			result.append(texts.item(i).getTextContent().trim()).append('|');
		}
		return result.toString();
	}

	/** Returns the fill colors of the badge's rectangles as "|a|b|". */
	private static String fills(Document document) {
		StringBuilder result = new StringBuilder("|");
		NodeList rects = document.getElementsByTagName("rect");
		for (int i = 0; i < rects.getLength(); i++) {
			// DOM getAttribute returns "" for a rect without fill, which adds an empty entry
			// between two bars.
			result.append(((Element) rects.item(i)).getAttribute("fill")).append('|');
		}
		return result.toString();
	}
}
