/*
 * Serves the list of methods in one source file, each with its start line, the time it last
 * changed and the time it was last tested. getMethods normalizes the path and returns an empty
 * list for non-code paths. It then hands off to loadMethods, which needs the file's text to exist
 * (404 otherwise). loadMethodData pairs each method with its test info by matching location, and
 * convertToLineBasedRegions turns character offsets into line numbers. When pretty printing is
 * requested, adjustMethodInfo then maps those lines onto the pretty-printed layout. Every index is
 * opened at the same history point, derived from the optional t parameter.
 */
package com.melnevo.service.metrics;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.AssociatedMethodTestInfo;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodLastTestedIndex;
import com.melnevo.index.testgap.MethodLocation;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.cache.Cache;
import org.solmerio.engine.service.api.cache.RequestContributor;
import org.solmerio.engine.service.api.cache.etag.contributor.AnalysisStateContributor;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.resource.TokenElementServiceUtils;
import org.solmerio.engine.sourcecode.coverage.TestCoverageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.LineOffsetUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

@Path("api/projects/{project}/code/{uniformPath}/methods")
public class MethodsService extends ApiBase {

	/**
	 * API endpoint which fetches the list of methods for a given file. Returns 404 if the uniformPath does not exist.
	 */
	@GET
	@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class,
			RequestContributor.class })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get methods", description = "Returns the list of methods for a given file.", tags = "Metrics", responses = {
			@ApiResponse(responseCode = "404", description = "The requested uniformPath does not exist!") })
	public List<LineBasedMethodInfo> getMethods(
			@PathParam("uniformPath") UniformPath uniformPath,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = "This parameter may be given multiple times. Specifies the test coverage partitions to consider. If this parameter is omitted every partition will be taken.") @QueryParam("partitions") List<String> partitions,
			@Parameter(description = "If this is true, the method offsets are adjusted to match a pretty printed version of the code.") @QueryParam("pretty") boolean isPrettyPrint)
			throws StorageException {

		// The architecture prefix is removed first so that the code-path check and every index
		// lookup below use the plain file path.
		uniformPath = ArchitectureMetricsUtils.removeArchitecturePathPrefix(uniformPath);
		// A path that is not a code path yields an empty list, not a 404; the 404 is raised only
		// later, for a code path with no stored content.
		if (!uniformPath.isCodePath()) {
			return new ArrayList<>();
		}

		// This one history option is passed down and used to open every index, so content, methods
		// and test data all come from the same point in history.
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		return loadMethods(uniformPath, historyAccessOption, partitions, isPrettyPrint);
	}

	/**
	 * Builds the result in three steps: load method data, convert offsets to lines, then
	 * optionally re-map lines for pretty printing.
	 */
	private List<LineBasedMethodInfo> loadMethods(UniformPath uniformPath,
			HistoryAccessOption historyAccessOption, List<String> partitions, boolean isPrettyPrint)
			throws StorageException {

		BasicTokenElementIndex contentIndex = openProjectIndex(BasicTokenElementIndex.class, historyAccessOption);
		BasicTokenElementInfo elementInfo = contentIndex.getValue(uniformPath);

		// The element's text is needed later to turn method offsets into line numbers, so a
		// missing element ends the request with a 404.
		if (elementInfo == null) {
			throw new NotFoundException("No element found for " + uniformPath + "!");
		}

		PairList<AssociatedMethodInfo, Optional<AssociatedMethodTestInfo>> methodData = loadMethodData(
				uniformPath, partitions, historyAccessOption);

		// Returning early also skips building the pretty-printing adjuster when there is nothing
		// to adjust.
		if (methodData.isEmpty()) {
			return Collections.emptyList();
		}

		List<LineBasedMethodInfo> lineBasedMethods = convertToLineBasedRegions(methodData, elementInfo);

		if (isPrettyPrint) {
			LocationAdjuster adjuster = TokenElementServiceUtils.getPrettyPrintingAdjuster(uniformPath,
					historyAccessOption, getProjectStorageSystem());
			// The path string is used only in the message reported for lines the adjuster cannot
			// map.
			return adjustMethodInfo(lineBasedMethods, adjuster, uniformPath.toString());

		}

		return lineBasedMethods;
	}

	/**
	 * Returns one pair per method in the order the method index gives them; the second element is
	 * empty when no test info matched.
	 */
	private PairList<AssociatedMethodInfo, Optional<AssociatedMethodTestInfo>> loadMethodData(
			UniformPath uniformPath, List<String> partitions, HistoryAccessOption historyAccessOption)
			throws StorageException {
		MethodInfoIndex methodInfoIndex = openProjectIndex(MethodInfoIndex.class, historyAccessOption);
		MethodLastTestedIndex methodLastTestedIndex = openProjectIndex(MethodLastTestedIndex.class,
				historyAccessOption);
		ExternalResultsPartitionLastUpdateIndex lastUpdateIndex = openProjectIndex(
				ExternalResultsPartitionLastUpdateIndex.class, historyAccessOption);

		// An omitted partitions query parameter arrives as an empty list, which here means every
		// partition the last-tested index knows about.
		if (partitions.isEmpty()) {
			partitions = methodLastTestedIndex.getPartitions();
		}

		List<AssociatedMethodInfo> methodInfos = methodInfoIndex
				.getAssociatedMethodInfosForExactPathsWithoutCrossAnnotationInfo(
						Collections.singletonList(uniformPath.toString()));
		// The partition-to-last-update map is passed along with the partitions, so test infos are
		// computed with each partition's last update in view.
		List<AssociatedMethodTestInfo> methodTimestamps = methodLastTestedIndex.getTestInfosForPartitionsAndExactPath(
				partitions, uniformPath.toString(),
				lastUpdateIndex.getPartitionToLastUpdateMap());

		PairList<AssociatedMethodInfo, Optional<AssociatedMethodTestInfo>> result = new PairList<>();
		for (AssociatedMethodInfo methodInfo : methodInfos) {
			// The test infos are scanned linearly for each method, and the first one whose
			// location equals the method's location wins; later duplicates are ignored.
			Optional<AssociatedMethodTestInfo> methodTimestamp = methodTimestamps.stream().filter(
					associatedMethodTimestamp -> associatedMethodTimestamp.getLocation()
							.equals(methodInfo.getLocation()))
					.findFirst();
			result.add(methodInfo, methodTimestamp);
		}
		return result;
	}

	/**
	 * Keeps the input order; only the region's start line survives, the end of the region is
	 * dropped.
	 */
	private static List<LineBasedMethodInfo> convertToLineBasedRegions(
			PairList<AssociatedMethodInfo, Optional<AssociatedMethodTestInfo>> methodData,
			BasicTokenElementInfo elementInfo) {

		List<LineBasedMethodInfo> result = new ArrayList<>();
		for (int i = 0; i < methodData.size(); i++) {
			AssociatedMethodInfo methodInfo = methodData.getFirst(i);
			Optional<AssociatedMethodTestInfo> methodTimestamp = methodData.getSecond(i);
			// The method's location region is in character offsets; the converter built from the
			// file text maps it to a line region.
			LineBasedRegion lineBasedRegion = LineOffsetUtils.convertToLineRegion(methodInfo.getLocation()
							.getRegion(),
					new LineOffsetConverter(elementInfo.getText()));

			// A method with no matching test info gets 0 as its last-tested timestamp.
			long lastTestedTimestamp = 0;
			if (methodTimestamp.isPresent()) {
				lastTestedTimestamp = methodTimestamp.get().getTimestamp();
			}
			result.add(new LineBasedMethodInfo(methodInfo.getMethodName(), methodInfo.getLocation(),
					lineBasedRegion.getStart(), methodInfo.getLastChangedTimestamp(), lastTestedTimestamp));
		}
		return result;
	}

	/**
	 * Returns a new list and leaves the input untouched; methods whose start line cannot be mapped
	 * are dropped, so the result may be shorter than the input.
	 */
	private static List<LineBasedMethodInfo> adjustMethodInfo(List<LineBasedMethodInfo> methodInfos,
			LocationAdjuster adjuster, String uniformPath) {
		if (methodInfos == null) {
			return null;
		}

		List<LineBasedMethodInfo> adjustedCoverageInfo = new ArrayList<>();
		// Collects lines the adjuster flags while mapping; it is shared across all calls in the
		// loop so that everything is reported once, after the loop.
		Set<Integer> invalidLines = new HashSet<>();
		for (LineBasedMethodInfo methodInfo : methodInfos) {
			LineBasedRegion adjustedLine = adjuster.adjustLine(methodInfo.startLine, invalidLines);
			// An unmappable start line drops the whole method rather than keeping its unadjusted
			// line.
			if (adjustedLine == null) {
				continue;
			}
			// Only the start line changes; name, location and both timestamps are copied from the
			// unadjusted entry.
			adjustedCoverageInfo.add(new LineBasedMethodInfo(methodInfo.name, methodInfo.location, adjustedLine.getStart(),
					methodInfo.lastChangedTimestamp, methodInfo.lastTestedTimestamp));
		}

		// Nothing is reported when every line could be mapped.
		if (!invalidLines.isEmpty()) {
			TestCoverageUtils.reportInvalidLines("Performing method information link line adjustment in file \""
					+ uniformPath + "\" during pretty printing.", invalidLines, adjuster);
		}
		return adjustedCoverageInfo;
	}

	/**
	 * This class represents information about a method region in a file.
	 */
	@ExportToTypeScript
	public static class LineBasedMethodInfo {
		/**
		 * Each name is used both on a field and on the matching constructor parameter, so
		 * serialized and deserialized JSON use the same keys.
		 */
		private static final String NAME_PROPERTY = "name";
		private static final String LOCATION_PROPERTY = "location";
		private static final String START_LINE_PROPERTY = "startLine";
		private static final String LAST_CHANGED_TIMESTAMP_PROPERTY = "lastChangedTimestamp";
		private static final String LAST_TESTED_TIMESTAMP_PROPERTY = "lastTestedTimestamp";

		@JsonProperty(NAME_PROPERTY)
		public final String name;

		@JsonProperty(LOCATION_PROPERTY)
		public final MethodLocation location;

		/**
		 * Start line of the method.
		 */
		@JsonProperty(START_LINE_PROPERTY)
		public final int startLine;

		/**
		 * Timestamp of the last code change in the method.
		 */
		@JsonProperty(LAST_CHANGED_TIMESTAMP_PROPERTY)
		public final long lastChangedTimestamp;

		/**
		 * Timestamp of the last test execution within the method.
		 */
		@JsonProperty(LAST_TESTED_TIMESTAMP_PROPERTY)
		public final long lastTestedTimestamp;


		/**
		 * Lets Jackson build an instance from JSON through this constructor, since every field is
		 * final.
		 */
		@JsonCreator
		public LineBasedMethodInfo(@JsonProperty(NAME_PROPERTY) String name,
				@JsonProperty(LOCATION_PROPERTY) MethodLocation location,
				@JsonProperty(START_LINE_PROPERTY) int startLine,
				@JsonProperty(LAST_CHANGED_TIMESTAMP_PROPERTY) long lastChangedTimestamp,
				@JsonProperty(LAST_TESTED_TIMESTAMP_PROPERTY) long lastTestedTimestamp) {
			this.name = name;
			this.location = location;
			this.startLine = startLine;
			this.lastChangedTimestamp = lastChangedTimestamp;
			this.lastTestedTimestamp = lastTestedTimestamp;
		}
	}

}
