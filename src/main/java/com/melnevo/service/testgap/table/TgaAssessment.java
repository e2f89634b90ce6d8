/*
 * Counts, for one test gap figure, how many methods fall into each colour, keyed by colour name.
 * Colours with a null or non-positive count are left out. The constructor always adds in the order
 * green, orange, red, gray, and the LinkedHashMap keeps that order for serialization and toString.
 * As an ITgaValue it reports COUNTER_SET and hands out the map as its value.
 */
package com.melnevo.service.testgap.table;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashMap;
import java.util.Map;

import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Represents the counts per assessment color of a test gap figure
 */
@ExportToTypeScript
public class TgaAssessment implements ITgaValue {

	/**
	 * Gray is stored under this literal, while the other three keys come from ETrafficLightColor
	 * names.
	 */
	private static final String GRAY_COLOR_NAME = "GRAY";

	/**
	 * Constructor
	 *
	 * Ignores null and non-positive (<= 0) parameter values
	 */
	public TgaAssessment(Integer red, Integer orange, Integer green, Integer gray) {
		// The order of these calls, not of the parameters, fixes the key order.
		addIfDefined(ETrafficLightColor.GREEN.name(), green);
		addIfDefined(ETrafficLightColor.ORANGE.name(), orange);
		addIfDefined(ETrafficLightColor.RED.name(), red);
		addIfDefined(GRAY_COLOR_NAME, gray);
	}

	private void addIfDefined(String colorName, Integer nullableCount) {
		if (nullableCount != null && nullableCount > 0) {
			colorToCounts.put(colorName, nullableCount);
		}
	}

	@JsonProperty("colorToCounts")
	private final Map<String, Integer> colorToCounts;

	{
		// Runs before the constructor body even though it appears later in the source, so the map
		// exists when addIfDefined is called.
		colorToCounts = new LinkedHashMap<>();
	}

	@Override
	public Map<String, Integer> getSerializableValue() {
		return colorToCounts;
	}

	@Override
	public EMetricValueType getValueType() {
		return EMetricValueType.COUNTER_SET;
	}

	@Override
	public String
	toString() {
		// Example: TgaAssessment(2, null, 5, 0) yields "[GREEN=5,RED=2]".
		return "[" + StringUtils.concat(CollectionUtils.map(colorToCounts.keySet(),
				colorName -> colorName + "=" + colorToCounts.get(colorName)), ",") + "]";
	}

}
