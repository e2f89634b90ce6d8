/*
 * Returns the probe coverage of one file as a single ProbeCoverageInfo built by folding together
 * the entries of the selected test coverage partitions. An ignored path, or a file without
 * coverage in any selected partition, yields null, which the operation documents as a 204
 * response. If a merge reports that it could not be done trivially, a warning is logged but the
 * merged result is still returned.
 */
package com.melnevo.service.resource;

import com.melnevo.index.testcoverage.ProbeCoverageIndex;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.sourcecode.coverage.ProbeCoverageInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Returns coverage information (e.g. MC/DC) that can be stored in {@link ProbeCoverageInfo}.
 */
@Path("api/projects/{project}/probe-coverage")
public class ProbeCoverageService extends ApiBase {

	/**
	 * Used only for the merge warning below.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Returns the probe coverage for the given uniform path. The result can be a merged result of multiple
	 * test-coverage partitions (see {@link ProbeCoverageIndex}).
	 */
	@GET
	@Path("{uniformPath: .*}")
	@Operation(summary = "Get probe coverage", description = "Returns the probe coverage data for an element.", responses = @ApiResponse(responseCode = "204", description = "No probe coverage is available for the given uniformPath."), tags = "Test Coverage")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public ProbeCoverageInfo getProbeCoverage(@PathParam("uniformPath") UniformPath uniformPath,
			@QueryParam("t") UnresolvedCommitDescriptor commit,
			@QueryParam("partitions") @Parameter(description = "This parameter may be given multiple times. " +
					"Specifies the test coverage partitions to consider. If this parameter is omitted every partition will " +
					"be taken.") List<String> partitions) throws StorageException {

		UniformPath cleanedUniformPath = ArchitectureMetricsUtils.removeArchitecturePathPrefix(uniformPath);

		// Ignored paths return null before any index is opened.
		if (CoverageServiceBase.isPathIgnoredForCoverage(cleanedUniformPath)) {
			return null;
		}

		ProbeCoverageIndex probeCoverageIndex = openProjectIndex(
				ProbeCoverageIndex.class, determineHistoryOption(commit));

		// An empty partitions list means all partitions known to the index.
		if (partitions.isEmpty()) {
			partitions = probeCoverageIndex.getPartitions();
		}

		// Null entries are dropped, so partitions with no coverage for this file take no part in
		// the merge.
		List<ProbeCoverageInfo> allCoverageForFile =
				CollectionUtils.filterNullEntries(probeCoverageIndex.getAllCoverageForFile(partitions, cleanedUniformPath));

		if (allCoverageForFile.isEmpty()) {
			return null;
		}

		// Folds into a fresh ProbeCoverageInfo(true): mergeWith is called on the accumulator and
		// the accumulator is returned. The result is therefore one instance holding every
		// partition's data, even when a single partition matched.
		return allCoverageForFile.stream().reduce(new ProbeCoverageInfo(true),
				(coverage1, coverage2) -> {
					// A false return only triggers a warning. The partially merged accumulator is
					// still used.
					if (!coverage1.mergeWith(coverage2)) {
						LOGGER.warn("Found multiple partitions for " + cleanedUniformPath +
								" containing probe coverage (e.g. MC/DC), which could not be merged trivially. The result " +
								"might not be accurate.");
					}
					return coverage1;
				});

	}
}
