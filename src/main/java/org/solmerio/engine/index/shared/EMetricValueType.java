package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry.EAggregation;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/** The kinds of value types that metric values may have. */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public enum EMetricValueType {

	/** Numeric value */
	NUMERIC(0.0, Double.class, EAggregation.MIN, EAggregation.MAX, EAggregation.SUM),

	/** Timestamp value. Please note that times are all stored as UTC. */
	TIMESTAMP(0L, Long.class, EAggregation.MIN, EAggregation.MAX),

	/** Assessment value */
	ASSESSMENT(new Assessment(), Assessment.class, EAggregation.SUM),

	/** Counter set */
	COUNTER_SET(new CounterSet(), CounterSet.class, EAggregation.UNION),

	/** Plain string */
	STRING("", String.class, EAggregation.UNION);

	/** The class of the value type. */
	private final Class<? extends Serializable> valueClass;

	/** Aggregations supported by the value type. */
	private final Set<EAggregation> supportedAggregations = EnumSet.noneOf(EAggregation.class);

	/** The default value returned for undefined aggregated values. */
	private final Object defaultValue;

	/** Constructor. */
	private EMetricValueType(Object defaultValue, Class<? extends Serializable> valueClass,
			EAggregation... supportedAggregations) {
		// getDefaultValue returns this same instance on every call without copying it, including
		// the Assessment and CounterSet objects.
		this.defaultValue = defaultValue;
		this.valueClass = valueClass;
		this.supportedAggregations.addAll(Arrays.asList(supportedAggregations));
		// NONE is always added, so every value type supports it without listing it. Duplicates in
		// the varargs are harmless because this is a set.
		this.supportedAggregations.add(EAggregation.NONE);
	}

	/** Returns the value class. */
	public Class<? extends Serializable> getValueClass() {
		return valueClass;
	}

	/** Returns whether an aggregation type is supported */
	public boolean supportsAggregation(EAggregation aggregation) {
		// For example, TIMESTAMP supports MIN, MAX and NONE but not SUM, and only COUNTER_SET and
		// STRING support UNION.
		return supportedAggregations.contains(aggregation);
	}

	/** Default value */
	public Object getDefaultValue() {
		return defaultValue;
	}
}
