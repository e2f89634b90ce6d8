package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoDependencyInfo;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoFindings;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoLineCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoMetricSchemaChange;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoMetrics;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoReport;

/**
 * One piece of external analysis data to import into a session, e.g. the
 * findings or the line coverage of a file. The kind of data is given by the
 * subclass; in JSON by the "type" property.
 *
 * @param <T>
 *            the type of the data
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({ @JsonSubTypes.Type(value = ExternalAnalysisImportInfoFindings.class, name = "findings"),
		@JsonSubTypes.Type(value = ExternalAnalysisImportInfoLineCoverage.class, name = "line-coverage"),
		@JsonSubTypes.Type(value = ExternalAnalysisImportInfoMetrics.class, name = "metrics"),
		@JsonSubTypes.Type(value = ExternalAnalysisImportInfoMetricSchemaChange.class, name = "metric-schema-change"),
		@JsonSubTypes.Type(value = ExternalAnalysisImportInfoDependencyInfo.class, name = "dependencies"),
		@JsonSubTypes.Type(value = ExternalAnalysisImportInfoReport.class, name = "report") })
public abstract class ExternalAnalysisImportInfo<T> implements Serializable {

	/** Version of serialized instances of this class. */
	private static final long serialVersionUID = 1;

	/** The uniform path the data belongs to; null for data of the whole project. */
	@JsonProperty("uniformPath")
	private final String uniformPath;

	/** The data. */
	@JsonProperty("data")
	private final T data;

	/** Constructor. */
	protected ExternalAnalysisImportInfo(String uniformPath, T data) {
		this.uniformPath = uniformPath;
		this.data = data;
	}

	/** @see #uniformPath */
	public String getUniformPath() {
		return uniformPath;
	}

	/** @see #data */
	public T getData() {
		return data;
	}
}
