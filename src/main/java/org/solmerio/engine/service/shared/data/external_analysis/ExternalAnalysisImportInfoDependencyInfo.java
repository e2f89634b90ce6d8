package org.solmerio.engine.service.shared.data.external_analysis;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.ExternalDependencyInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;

/** The dependencies of a source (file or type) to other elements. */
public class ExternalAnalysisImportInfoDependencyInfo extends ExternalAnalysisImportInfo<ExternalDependencyInfo> {

	/** Version of serialized instances of this class. */
	private static final long serialVersionUID = 1;

	/** Constructor. */
	@JsonCreator
	public ExternalAnalysisImportInfoDependencyInfo(@JsonProperty("uniformPath") String source,
			@JsonProperty("data") ExternalDependencyInfo dependencyInfo) {
		super(source, dependencyInfo);
	}
}
