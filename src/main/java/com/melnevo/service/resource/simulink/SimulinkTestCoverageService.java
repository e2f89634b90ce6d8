/*
 * Serves derived test coverage for one model element at a requested commit, returning it only when
 * backing line coverage exists. The requested partitions, or every coverage partition when none
 * are given, are narrowed in order. First the element path is resolved and its derived coverage
 * info looked up. Then only the partitions holding line coverage for that info's source files are
 * kept. Each failed step returns null, which the annotation documents as a 204 response. Otherwise
 * the info's timestamp is overwritten with the oldest last update of the kept partitions.
 */
package com.melnevo.service.resource.simulink;

import com.melnevo.index.external.ExternalAnalysisPartitionIndex;
import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.simulink.tracing.DerivedTestCoverageIndex;
import com.melnevo.index.simulink.tracing.DerivedTestCoverageInfo;
import com.melnevo.index.testcoverage.LineCoverageIndex;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.solmerio.engine.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.cache.Cache;
import org.solmerio.engine.service.api.cache.RequestContributor;
import org.solmerio.engine.service.api.cache.etag.contributor.AnalysisStateContributor;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.resource.ResourceServiceUtils;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Service retrieving test coverage for Simulink elements. Note that the Simulink test coverage
 * requires line coverage for the generated code to exist.
 */
@Path("api/projects/{project}/simulink/test-coverage/{uniformPath:.*}")
public class SimulinkTestCoverageService extends ApiBase {

	/** Retrieves test coverage for a model element for a given commit. */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Cache(maxAge = 1, eTagContributors = {
			AnalysisStateContributor.class, RequestContributor.class })
	@Operation(summary = "Get test coverage for Simulink models", description = "Retrieves test coverage for a simulink model.", tags = {
			"Test Coverage", "Simulink" }, responses = @ApiResponse(responseCode = "204", description = "No coverage has been uploaded yet, or the object has not been covered yet."))
	public DerivedTestCoverageInfo getTestCoverage(
			@PathParam("uniformPath") UniformPath uniformPath,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@QueryParam("partitions") @Parameter(description = "This parameter may be given multiple times. Specifies the test coverage partitions to consider. If this parameter is omitted every partition will be taken.") List<String> partitions)
			throws StorageException {
		// Every history-dependent index below is opened with this one option, so they all read the
		// same commit; the partition index alone is opened with null instead.
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);

		// First load project index and if partitions is unspecified, take all of them.
		ExternalAnalysisPartitionIndex externalAnalysisPartitionIndex = openProjectIndex(
				ExternalAnalysisPartitionIndex.class, null);

		// An omitted repeated query parameter arrives as an empty list, so an empty list means
		// that all coverage partitions are used.
		if (partitions.isEmpty()) {
			partitions = externalAnalysisPartitionIndex.getCoveragePartitions();
		}

		// With no partitions, the line coverage check could never pass, so the method returns
		// early before opening any index.
		if (partitions.isEmpty()) {
			return null;
		}

		// Determine element path and load test coverage info
		DerivedTestCoverageIndex testCoverageIndex = openProjectIndex(DerivedTestCoverageIndex.class,
				historyAccessOption);
		// The element path has to resolve through the mapping index before the derived coverage
		// index can be keyed by it.
		Optional<String> resolvedPath = ResourceServiceUtils.resolveUniqueArchitectureElementPath(uniformPath.toString(),
				openProjectIndex(MetricsToArchitectureMetricsMappingIndex.class, historyAccessOption));
		if (resolvedPath.isEmpty()) {
			return null;
		}
		DerivedTestCoverageInfo testCoverageInfo = testCoverageIndex.getValue(resolvedPath.get());
		// A null value means the derived coverage index holds no entry for this element.
		if (testCoverageInfo == null) {
			return null;
		}

		// Load the actual backed coverage info to determine if there are any covered files.
		LineCoverageIndex lineCoverageIndex = openProjectIndex(LineCoverageIndex.class,
				historyAccessOption);
		// Duplicate source paths are dropped so that each file is looked up only once per
		// partition.
		List<String> sourcePaths = testCoverageInfo
				.getSourceUniformPathAsStream().distinct().collect(Collectors.toList());
		List<String> partitionsContainingCoverage = getPartitionsContainingCoverage(partitions, lineCoverageIndex,
				sourcePaths);
		// Derived coverage that no kept partition backs with line coverage is reported as absent
		// rather than returned.
		if (partitionsContainingCoverage.isEmpty()) {
			return null;
		}

		// Fix the timestamp to match the timestamp of the partitions of the coverage we're returning (roughly)
		fixTimestamp(historyAccessOption, testCoverageInfo, partitionsContainingCoverage);
		return testCoverageInfo;
	}

	/** Returns a list of all partitions which contain any coverage for the given source file uniform paths. */
	private static List<String> getPartitionsContainingCoverage(List<String> partitions, LineCoverageIndex lineCoverageIndex, List<String> sourcePaths) throws StorageException {
		// Input order is kept, so the result is a subsequence of the given partitions.
		List<String> partitionsContainingCoverage = new ArrayList<>();
		for (String partition : partitions) {
			// The lookup can yield null entries for source paths without coverage, and those are
			// filtered out. For example, with paths [a, b], a partition giving [null, info] is
			// kept, while one giving [null, null] is dropped.
			List<LineCoverageInfo> partitionCoverageInfos = lineCoverageIndex
					.getCoverageInfos(partition, sourcePaths).stream()
					.filter(Objects::nonNull)
					.collect(Collectors.toList());
			if (!partitionCoverageInfos.isEmpty()) {
				partitionsContainingCoverage.add(partition);
			}
		}
		return partitionsContainingCoverage;
	}

	/** Aligns the timestamp of the coverage we're returning with the timestamp of the partitions we're using. */
	private void fixTimestamp(HistoryAccessOption historyAccessOption,
							  DerivedTestCoverageInfo testCoverageInfo,
							  List<String> partitionsContainingCoverage) throws StorageException {
		ExternalResultsPartitionLastUpdateIndex partitionLastUpdateIndex = openProjectIndex(
				ExternalResultsPartitionLastUpdateIndex.class, historyAccessOption);
		// Partitions without a last-update entry are skipped. Given last updates at 1000 and 2500,
		// the minimum is 1000. If every entry is null, the value becomes Long.MAX_VALUE.
		long oldestTimestamp = partitionLastUpdateIndex
				.getValues(partitionsContainingCoverage)
				.stream().filter(Objects::nonNull)
				.mapToLong(CommitDescriptor::getTimestamp)
				.min()
				.orElse(Long.MAX_VALUE);
		// The info is changed in place, so the caller returns the object that now carries this
		// timestamp.
		testCoverageInfo.setTimestamp(oldestTimestamp);
	}

}
