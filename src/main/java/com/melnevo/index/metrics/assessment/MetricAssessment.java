package com.melnevo.index.metrics.assessment;

import java.io.Serializable;
import java.util.EnumSet;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.engine.index.resource.metrics.values.IMetricValue;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * The value of one metric at a path, assessed against the threshold it was evaluated with: its rating, and its trend
 * and delta since the baseline.
 */
@ExportToTypeScript
public class MetricAssessment implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Text of the value, the trend delta or the value when there is none. */
	private static final String NO_VALUE_TEXT = "-";

	@JsonProperty("metricName")
	private final String metricName;

	@JsonProperty("description")
	private final String description;

	@JsonProperty("type")
	private final EMetricValueType type;

	@JsonProperty("aggregation")
	private final MetricDirectorySchemaEntry.EAggregation aggregation;

	@JsonProperty("properties")
	private final EnumSet<EMetricProperty> properties;

	/** The raw value, or null if there is none. */
	@JsonProperty("value")
	private final Object value;

	/** The value as text for display. */
	@JsonProperty("formattedTextValue")
	private final String formattedTextValue;

	/** The value as text that can be parsed again. */
	@JsonProperty("parseableValue")
	private final String parseableValue;

	@JsonProperty("trend")
	private final ETrend trend;

	@JsonProperty("rating")
	private final ETrafficLightColor rating;

	/** The change since the baseline as text. */
	@JsonProperty("trendDeltaText")
	private final String trendDeltaText;

	/** Whether the path had an entry for the metric. */
	@JsonProperty("metricEntryAvailable")
	private final boolean metricEntryAvailable;

	/** The threshold the value was assessed with. */
	@JsonProperty("threshold")
	private final EvaluatedMetricThreshold threshold;

	/** Constructor. */
	@JsonCreator
	public MetricAssessment(@JsonProperty("metricName") String metricName,
			@JsonProperty("description") String description, @JsonProperty("type") EMetricValueType type,
			@JsonProperty("aggregation") MetricDirectorySchemaEntry.EAggregation aggregation,
			@JsonProperty("properties") EnumSet<EMetricProperty> properties, @JsonProperty("value") Object value,
			@JsonProperty("formattedTextValue") String formattedTextValue,
			@JsonProperty("parseableValue") String parseableValue, @JsonProperty("trend") ETrend trend,
			@JsonProperty("rating") ETrafficLightColor rating, @JsonProperty("trendDeltaText") String trendDeltaText,
			@JsonProperty("metricEntryAvailable") boolean metricEntryAvailable,
			@JsonProperty("threshold") EvaluatedMetricThreshold threshold) {
		this.metricName = metricName;
		this.description = description;
		this.type = type;
		this.aggregation = aggregation;
		this.properties = properties;
		this.value = value;
		this.formattedTextValue = formattedTextValue;
		this.parseableValue = parseableValue;
		this.trend = trend;
		this.rating = rating;
		this.trendDeltaText = trendDeltaText;
		this.metricEntryAvailable = metricEntryAvailable;
		this.threshold = threshold;
	}

	/** Creates the assessment of a value that the path has. */
	public MetricAssessment(IMetricValue<Object> value, ETrafficLightColor rating, ETrend trend,
			String trendDeltaText, EvaluatedMetricThreshold threshold) {
		this(value.getSchemaEntry(), value, rating, trend, trendDeltaText, threshold, true);
	}

	/** Creates the assessment of a value described by the schema entry. */
	public MetricAssessment(MetricDirectorySchemaEntry entry, IMetricValue<?> value, ETrafficLightColor rating,
			ETrend trend, String trendDeltaText, EvaluatedMetricThreshold threshold, boolean metricEntryAvailable) {
		this(entry.getName(), entry.getDescription(), entry.getValueType(), entry.getAggregation(),
				entry.getProperties(), value.getOrNull(), value.toDisplayText(NO_VALUE_TEXT),
				value.toParseableString(NO_VALUE_TEXT), trend, rating, trendDeltaText, metricEntryAvailable,
				threshold);
	}

	/** Returns {@link #metricName}. */
	public String getMetricName() {
		return metricName;
	}

	/** Returns {@link #description}. */
	public String getDescription() {
		return description;
	}

	/** Returns {@link #type}. */
	public EMetricValueType getType() {
		return type;
	}

	/** Returns {@link #properties}. */
	public EnumSet<EMetricProperty> getProperties() {
		return properties;
	}

	/** Returns {@link #value}. */
	public Object getValue() {
		return value;
	}

	/** Returns {@link #formattedTextValue}. */
	public String getFormattedTextValue() {
		return formattedTextValue;
	}

	/** Returns {@link #rating}. */
	public ETrafficLightColor getRating() {
		return rating;
	}

	/** Returns {@link #trend}. */
	public ETrend getTrend() {
		return trend;
	}

	/** Returns {@link #trendDeltaText}. */
	public String getTrendDeltaText() {
		return trendDeltaText;
	}

	/** Returns {@link #threshold}. */
	public EvaluatedMetricThreshold getThreshold() {
		return threshold;
	}
}
