package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Optional;

import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.service.shared.ServiceUtils;

/**
 * The description of an external metric: its ID, its schema entry (name,
 * aggregation, value type, ...) and the analysis group it belongs to.
 */
public class MetricSchemaChangeEntry implements Serializable {

	/** Version of serialized instances of this class. */
	private static final long serialVersionUID = 1;

	/** The ID of the metric. */
	@JsonProperty("metricId")
	private final String metricId;

	/** The schema entry of the metric. */
	@JsonProperty("metricDirectoryEntry")
	private final MetricDirectorySchemaEntry metricDirectoryEntry;

	/** The name of the analysis group of the metric. */
	@JsonProperty("analysisGroup")
	private final String analysisGroup;

	/** Constructor. */
	@JsonCreator
	public MetricSchemaChangeEntry(@JsonProperty("metricId") String metricId,
			@JsonProperty("metricDirectoryEntry") MetricDirectorySchemaEntry metricDirectoryEntry,
			@JsonProperty("analysisGroup") String analysisGroup) {
		this.metricId = metricId;
		this.metricDirectoryEntry = metricDirectoryEntry;
		this.analysisGroup = analysisGroup;
	}

	/** Returns an error message if the metric ID is no valid identifier. */
	public Optional<String> validateIdentifiers() {
		return ServiceUtils.getErrorMessageForInvalidIdentifiers(metricId, "Metric ID");
	}

	/** @see #metricId */
	public String getMetricId() {
		return metricId;
	}

	/** @see #metricDirectoryEntry */
	public MetricDirectorySchemaEntry getMetricDirectoryEntry() {
		return metricDirectoryEntry;
	}

	/** @see #analysisGroup */
	public String getAnalysisGroup() {
		return analysisGroup;
	}
}
