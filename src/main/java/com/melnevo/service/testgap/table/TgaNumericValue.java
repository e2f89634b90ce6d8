/*
 * Wraps a single count, such as the number of test gaps of a path, as an ITgaValue of type NUMERIC
 * whose serializable value is the bare Integer.
 */
package com.melnevo.service.testgap.table;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Represents a numeric value for Tga metrics e.g. Number of Test-Gaps
 */
@ExportToTypeScript
public class TgaNumericValue implements ITgaValue {

	@JsonProperty("testGaps")
	private Integer testGaps;

	public TgaNumericValue(Integer testGaps) {
		this.testGaps = testGaps;
	}

	@Override
	public Object getSerializableValue() {
		// A null count is returned as null.
		return testGaps;
	}

	@Override
	public EMetricValueType getValueType() {
		return EMetricValueType.NUMERIC;
	}

}
