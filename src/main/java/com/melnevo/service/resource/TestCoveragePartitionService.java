/*
 * Lists the line-coverage partitions that hold coverage for one file, each with a last-upload
 * timestamp. Partitions come from the LineCoverageIndex, and their coverage list is aligned with
 * them by position. The timestamp comes from the partition's commit in
 * ExternalResultsPartitionLastUpdateIndex when one is found, and otherwise from the coverage entry
 * itself. Partitions without coverage for the file are left out, with a warning when the partition
 * has a last-update entry.
 */
package com.melnevo.service.resource;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.testcoverage.LineCoverageIndex;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * The file path is part of the class-level path, so the single GET endpoint needs no path of its
 * own.
 */
@Path("api/projects/{project}/test-coverage-partitions/{uniformPath: .*}")
public class TestCoveragePartitionService extends ApiBase {

	/**
	 * The result is empty when no partition has coverage for the path.
	 */
	@GET
	@PublicApi(since = EMelnevoVersion.VERSION_5_3_0)
	@Operation(summary = "Test Coverage Partitions", description = "Returns the line coverage partitions for an element.", tags = "Test Coverage")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<TestCoveragePartitionInfo> getTestCoveragePartitions(@PathParam("uniformPath") UniformPath uniformPath,
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit)
			throws StorageException {
		UniformPath cleanedPath = ArchitectureMetricsUtils.removeArchitecturePathPrefix(uniformPath);

		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);

		LineCoverageIndex coverageIndex = openProjectIndex(LineCoverageIndex.class, historyAccessOption);

		// All partitions of the index are queried, with no caller filter, and coverageInfos holds
		// one entry per partition in the same order.
		List<String> partitions = coverageIndex.getPartitions();
		List<LineCoverageInfo> coverageInfos = coverageIndex.getAllCoverageForFile(partitions, cleanedPath);

		List<TestCoveragePartitionInfo> result = new ArrayList<>();

		ExternalResultsPartitionLastUpdateIndex partitionLastUpdateIndex = openProjectIndex(
				ExternalResultsPartitionLastUpdateIndex.class, historyAccessOption);

		// Pairs partition names with last-update commits by position, so the map is keyed by
		// partition name.
		Map<String, CommitDescriptor> lastUploadByPartition = CollectionUtils
				.zipAsMap(partitions, partitionLastUpdateIndex.getValues(partitions));

		String uniformPathString = cleanedPath.toString();

		// Walks partitions and coverage entries in parallel, so each coverage entry is judged
		// against its own partition.
		CollectionUtils.forEach(partitions, coverageInfos, (partition, coverageInfo) -> {
			// A partition that has a last-update entry but no coverage for this file is logged and
			// skipped.
			if (coverageInfo == null && lastUploadByPartition.containsKey(partition)) {
				LogManager.getLogger().warn("Partition '" + partition
						+ "' exists, but does not contain any coverage for the given uniform path: "
						+ uniformPathString);
				return;
			}

			// Partitions with neither coverage nor a last-update entry are skipped silently.
			if (coverageInfo == null) {
				return;
			}

			CommitDescriptor lastUpload = lastUploadByPartition.get(partition);

			// Falls back to the coverage entry's own timestamp when the partition has no
			// last-update commit.
			long lastUploadTimestamp = coverageInfo.getTimestamp();

			if (lastUpload != null) {
				lastUploadTimestamp = lastUpload.getTimestamp();
			}

			TestCoveragePartitionInfo partitionInfo = new TestCoveragePartitionInfo(partition, lastUploadTimestamp);

			result.add(partitionInfo);
		});

		return result;
	}

	/**
	 * JSON transport with the partition name and last upload time in milliseconds since 1970, as
	 * selected by the endpoint.
	 */
	@ExportToTypeScript
	public static class TestCoveragePartitionInfo {
		@JsonProperty("name")
		private final String name;

		@JsonProperty("lastUpload")
		private final long lastUpload;

		public TestCoveragePartitionInfo(String name, long lastUpload) {
			this.name = name;
			this.lastUpload = lastUpload;
		}
	}
}
