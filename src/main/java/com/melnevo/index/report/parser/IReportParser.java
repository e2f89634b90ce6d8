package com.melnevo.index.report.parser;

import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import com.melnevo.index.project.ExternalMetricsDescriptionIndex;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.core.path_lookup.PathLookupIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.TokenElementLineInfoIndex;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;

/**
 * A parser of external analysis reports. It is initialized with the indexes of the project (any may be null if the
 * parser does not need it) and collects the parsed data as {@link ExternalAnalysisImportInfos}.
 */
public interface IReportParser {

	/** Initializes the parser with the indexes it resolves paths and descriptions against. */
	void init(TokenElementIndex tokenElementIndex, TokenElementLineInfoIndex tokenElementLineInfoIndex,
			BinaryElementIndex binaryElementIndex, PathLookupIndex pathLookupIndex, TypeIndex typeIndex,
			ExternalFindingsGroupDescriptionIndex findingsGroupDescriptionIndex,
			ExternalMetricsDescriptionIndex metricsDescriptionIndex, MetaIndex metaIndex);

	/**
	 * Checks that the analyses and tools needed for the data of this parser are enabled in the analysis profile.
	 *
	 * @throws SolmeRioException
	 *             if they are not.
	 */
	void checkEnabledAnalysesAndTools(AnalysisProfile analysisProfile, PublicProjectId projectId)
			throws SolmeRioException;

	/** Returns the data parsed so far. */
	ExternalAnalysisImportInfos getInfos();
}
