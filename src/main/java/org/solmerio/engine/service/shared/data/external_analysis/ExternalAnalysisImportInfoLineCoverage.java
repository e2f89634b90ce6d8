/*
 * Lets Jackson build an import entry from the "uniformPath" and "data" properties, pairing one
 * file's path with its line coverage and handing both to the generic import base.
 */
package org.solmerio.engine.service.shared.data.external_analysis;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;

/** The line coverage of a file. */
public class ExternalAnalysisImportInfoLineCoverage extends ExternalAnalysisImportInfo<LineCoverageInfo> {

	/** Version of serialized instances of this class. */
	private static final long serialVersionUID = 1;

	/** Constructor. */
	@JsonCreator
	public ExternalAnalysisImportInfoLineCoverage(@JsonProperty("uniformPath") String uniformPath,
			@JsonProperty("data") LineCoverageInfo coverageInfo) {
		// Passes the coverage on as given, without copying it, unlike the findings and
		// metric-schema entries, which wrap their lists in a new ArrayList.
		super(uniformPath, coverageInfo);
	}
}
