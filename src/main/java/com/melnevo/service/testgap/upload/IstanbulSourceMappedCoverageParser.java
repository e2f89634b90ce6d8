package com.melnevo.service.testgap.upload;

import java.util.ArrayList;
import java.util.List;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.TreeSet;

import org.solmerio.engine.index.core.path_lookup.IMatchingPathsLookup;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.lib.commons.collections.ListMap;

import com.melnevo.index.report.coverage.IstanbulJsonReportParser.FileCoverage;
import com.melnevo.index.report.coverage.IstanbulJsonReportParser.IstanbulJson;
import com.melnevo.index.report.coverage.IstanbulJsonReportParser.Range;
import com.melnevo.index.report.parser.ReportParserException;
import com.melnevo.index.testgap.javascript.JavaScriptSourceMappingIndex;
import com.melnevo.index.testgap.javascript.JavaScriptSourceMappingIndex.MappingSegment;

import eu.galriro.solmerio.engine.testgap.melnevo.SourceLocation;

/**
 * Maps the executed statements of an Istanbul report on generated JavaScript back to the lines of the original
 * sources, through the source maps of the program version, and makes line coverage of the project's files of them.
 */
public class IstanbulSourceMappedCoverageParser {

	/** The source maps. */
	private final JavaScriptSourceMappingIndex mappingIndex;

	/** The content of the project's files; original sources not in there are left out. */
	private final TokenElementIndex tokenElementIndex;

	/** Resolves the paths of original sources to uniform paths. */
	private final IMatchingPathsLookup pathLookup;

	/** The timestamp of the coverage. */
	private final long timestamp;

	/** Constructor. */
	public IstanbulSourceMappedCoverageParser(JavaScriptSourceMappingIndex mappingIndex,
			TokenElementIndex tokenElementIndex, IMatchingPathsLookup pathLookup, long timestamp) {
		this.mappingIndex = mappingIndex;
		this.tokenElementIndex = tokenElementIndex;
		this.pathLookup = pathLookup;
		this.timestamp = timestamp;
	}

	/**
	 * Returns the line coverage of the original sources, one import info per file.
	 *
	 * @throws ReportParserException
	 *             if a file of the report has no statement map, so its coverage cannot be mapped.
	 */
	public List<ExternalAnalysisImportInfo<?>> parseReportAndMapToOriginalSourceLines(IstanbulJson report,
			String version) throws ReportParserException, StorageException {
		ListMap<String, SourceLocation> locationsByPath = new ListMap<>();
		for (Entry<String, FileCoverage> file : report.entrySet()) {
			FileCoverage coverage = file.getValue();
			if (coverage == null || coverage.statementMap == null || coverage.statementCounts == null) {
				throw new ReportParserException("No statement map for " + file.getKey());
			}
			String generatedFile = Optional.ofNullable(coverage.path).orElse(file.getKey());
			List<MappingSegment> segments = mappingIndex.getMappingSegments(version, generatedFile);
			for (Entry<String, Integer> statement : coverage.statementCounts.entrySet()) {
				Range range = coverage.statementMap.get(statement.getKey());
				if (statement.getValue() == null || statement.getValue() <= 0 || range == null) {
					continue;
				}
				addOriginalLines(segments, range, locationsByPath);
			}
		}

		List<ExternalAnalysisImportInfo<?>> result = new ArrayList<>();
		for (String uniformPath : new TreeSet<>(locationsByPath.keySet())) {
			result.add(SourceLocationBasedUploadServiceBase.createImportInfo(timestamp, uniformPath,
					locationsByPath.getCollection(uniformPath)));
		}
		return result;
	}

	/** Adds the original lines of the segments in the range, for the sources that are files of the project. */
	private void addOriginalLines(List<MappingSegment> segments, Range range,
			ListMap<String, SourceLocation> locationsByPath) throws StorageException {
		for (MappingSegment segment : segments) {
			if (!segment.isWithin(range.start().line(), range.start().column(), range.end().line(),
					range.end().column())) {
				continue;
			}
			Optional<String> uniformPath = pathLookup.lookupBestPath(segment.originalSource());
			if (uniformPath.isEmpty() || tokenElementIndex.getValue(uniformPath.get()) == null) {
				continue;
			}
			locationsByPath.add(uniformPath.get(),
					new SourceLocation(uniformPath.get(), segment.originalLine(), segment.originalLine()));
		}
	}
}
