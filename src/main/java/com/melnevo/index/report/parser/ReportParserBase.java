package com.melnevo.index.report.parser;

import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import com.melnevo.index.project.ExternalMetricsDescriptionIndex;

import java.util.Optional;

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
import org.solmerio.lib.commons.string.StringUtils;

/** Base class of report parsers: keeps the indexes and the parsed data and resolves report paths. */
public abstract class ReportParserBase implements IPathPrefixedReportParser {

	/** The token element index. */
	protected TokenElementIndex tokenElementIndex;

	/** The line info index. */
	protected TokenElementLineInfoIndex tokenElementLineInfoIndex;

	/** The binary element index. */
	protected BinaryElementIndex binaryElementIndex;

	/** The path lookup index, null if paths are taken as given. */
	protected PathLookupIndex pathLookupIndex;

	/** The type index. */
	protected TypeIndex typeIndex;

	/** The external findings groups and descriptions. */
	protected ExternalFindingsGroupDescriptionIndex findingsGroupDescriptionIndex;

	/** The external metrics descriptions. */
	protected ExternalMetricsDescriptionIndex metricsDescriptionIndex;

	/** The meta index. */
	protected MetaIndex metaIndex;

	/** Prefix the report paths are matched below (empty for all files). */
	protected String pathPrefix = "";

	/** The parsed data. */
	protected final ExternalAnalysisImportInfos infos = new ExternalAnalysisImportInfos();

	@Override
	public void init(TokenElementIndex tokenElementIndex, TokenElementLineInfoIndex tokenElementLineInfoIndex,
			BinaryElementIndex binaryElementIndex, PathLookupIndex pathLookupIndex, TypeIndex typeIndex,
			ExternalFindingsGroupDescriptionIndex findingsGroupDescriptionIndex,
			ExternalMetricsDescriptionIndex metricsDescriptionIndex, MetaIndex metaIndex) {
		this.tokenElementIndex = tokenElementIndex;
		this.tokenElementLineInfoIndex = tokenElementLineInfoIndex;
		this.binaryElementIndex = binaryElementIndex;
		this.pathLookupIndex = pathLookupIndex;
		this.typeIndex = typeIndex;
		this.findingsGroupDescriptionIndex = findingsGroupDescriptionIndex;
		this.metricsDescriptionIndex = metricsDescriptionIndex;
		this.metaIndex = metaIndex;
	}

	/** Needs no analysis or tool by default. */
	@Override
	public void checkEnabledAnalysesAndTools(AnalysisProfile analysisProfile, PublicProjectId projectId)
			throws SolmeRioException {
		// nothing required
	}

	@Override
	public void setPathPrefix(String pathPrefix) {
		this.pathPrefix = StringUtils.stripSuffix(StringUtils.emptyIfNull(pathPrefix).replace('\\', '/'), "/");
	}

	@Override
	public ExternalAnalysisImportInfos getInfos() {
		return infos;
	}

	/**
	 * Resolves a path of the report to the uniform path of a project file (below the path prefix). Paths no file
	 * matches are returned empty.
	 */
	protected Optional<String> resolveUniformPath(String reportPath) {
		String path = reportPath.replace('\\', '/');
		if (!pathPrefix.isEmpty() && !path.startsWith(pathPrefix + "/")) {
			path = pathPrefix + "/" + StringUtils.stripPrefix(path, "/");
		}
		if (pathLookupIndex == null) {
			return Optional.of(path);
		}
		return pathLookupIndex.lookupBestPath(path);
	}
}
