package com.melnevo.service.audit.csv;

import java.util.Comparator;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A row of the audit data export: an option of an analysis group of a quality indicator, its value in the analysis
 * profile and the metric value measured for it. Rows are ordered by indicator, group and option name.
 */
public class AuditOptionAndMetricDataRow implements Comparable<AuditOptionAndMetricDataRow> {

	/** The order of rows. */
	private static final Comparator<AuditOptionAndMetricDataRow> ORDER = Comparator
			.comparing(AuditOptionAndMetricDataRow::getQualityIndicator)
			.thenComparing(AuditOptionAndMetricDataRow::getAnalysisGroup)
			.thenComparing(AuditOptionAndMetricDataRow::getOptionName);

	/** The name of the quality indicator. */
	private final String qualityIndicator;

	/** The name of the analysis group. */
	private final String analysisGroup;

	/** The name of the option. */
	private final String optionName;

	/** The value of the option or null. */
	private final @Nullable String optionValue;

	/** The metric value or null. */
	private final @Nullable Object metricValue;

	/** Constructor. */
	public AuditOptionAndMetricDataRow(String qualityIndicator, String analysisGroup, String optionName,
			@Nullable String optionValue, @Nullable Object metricValue) {
		this.qualityIndicator = qualityIndicator;
		this.analysisGroup = analysisGroup;
		this.optionName = optionName;
		this.optionValue = optionValue;
		this.metricValue = metricValue;
	}

	/** Returns the name of the quality indicator. */
	public String getQualityIndicator() {
		return qualityIndicator;
	}

	/** Returns the name of the analysis group. */
	public String getAnalysisGroup() {
		return analysisGroup;
	}

	/** Returns the name of the option. */
	public String getOptionName() {
		return optionName;
	}

	/** Returns the value of the option or null. */
	public @Nullable String getOptionValue() {
		return optionValue;
	}

	/** Returns the metric value or null. */
	public @Nullable Object getMetricValue() {
		return metricValue;
	}

	@Override
	public int compareTo(AuditOptionAndMetricDataRow other) {
		return ORDER.compare(this, other);
	}
}
