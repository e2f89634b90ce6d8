package org.solmerio.engine.service.shared.data.external_analysis;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.lib.commons.collections.PairList;

/** Values of external metrics of a file, by metric name. */
public class ExternalAnalysisImportInfoMetrics extends ExternalAnalysisImportInfo<PairList<String, Serializable>> {

	/** Version of serialized instances of this class. */
	private static final long serialVersionUID = 1;

	/** Constructor. */
	@JsonCreator
	public ExternalAnalysisImportInfoMetrics(@JsonProperty("uniformPath") String uniformPath,
			@JsonProperty("data") PairList<String, Serializable> metrics) {
		super(uniformPath, metrics);
	}
}
