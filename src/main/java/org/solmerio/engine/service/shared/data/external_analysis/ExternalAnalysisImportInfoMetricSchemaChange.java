package org.solmerio.engine.service.shared.data.external_analysis;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.MetricSchemaChangeEntry;

/** The external metrics of the project's metric schema (not bound to a file). */
public class ExternalAnalysisImportInfoMetricSchemaChange
		extends ExternalAnalysisImportInfo<List<MetricSchemaChangeEntry>> {

	/** Version of serialized instances of this class. */
	private static final long serialVersionUID = 1;

	/** Constructor. */
	@JsonCreator
	public ExternalAnalysisImportInfoMetricSchemaChange(@JsonProperty("data") List<MetricSchemaChangeEntry> entries) {
		super(null, new ArrayList<>(entries));
	}
}
