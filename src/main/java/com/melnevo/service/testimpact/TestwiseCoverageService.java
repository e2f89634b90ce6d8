package com.melnevo.service.testimpact;

import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testimpact.CoverageUnitToMethodsMapIndex;
import com.melnevo.index.testimpact.MethodId;
import com.melnevo.index.testimpact.MethodIdIndex;
import com.melnevo.index.testimpact.PartitionedTestSet;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Provides information about tests impacted by method changes. */
@Path("api/projects/{project}/code/{uniformPath}/methods/{startOffset}-{endOffset}/tests")
public class TestwiseCoverageService extends ApiBase {

	/**
	 * Returns all tests that execute a given method, indexed by partition. The
	 * information is based on the method's uniform path and offsets at the given
	 * point in time.
	 */
	@GET
	@Operation(summary = "Get tests executing a method", description = "Returns the tests executing a given method.", responses = {
			@ApiResponse(responseCode = "204", description = "No testwise coverage was uploaded for this project.") }, tags = {
					"Test Coverage" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public PartitionedTestSet getTestsExecutingMethod(@PathParam(value = "uniformPath") UniformPath uniformPath,
			@Parameter(description = "The character-based offset in file on which the method starts (at the specified time).") @PathParam(value = "startOffset") int startOffset,
			@Parameter(description = "The character-based offset in file on which the method ends (at the specified time).") @PathParam(value = "endOffset") int endOffset,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds "
					+ "since 1970) for which the data should be provided. This can optionally be prefixed by the "
					+ "name of the branch, followed by a colon.") @QueryParam(value = "t") UnresolvedCommitDescriptor commit)
			throws StorageException {
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		// The lookup runs 100 ms after the requested time; for t ending in 1000 the indexes are
		// read at 1100 on the same branch. A read of the head stays at the head.
		HistoryAccessOption historyAccessOptionPlus100ms = historyAccessOption.cloneWithNewTimestamp(
				historyAccessOption.getBranchName(), Math.max(historyAccessOption.getTimestamp(),
						historyAccessOption.getTimestamp() + 100L));

		// The architecture prefix is removed so the path is looked up as a plain uniform path.
		uniformPath = ArchitectureMetricsUtils.removeArchitecturePathPrefix(uniformPath);
		MethodLocation methodLocation = new MethodLocation(uniformPath, new OffsetBasedRegion(startOffset, endOffset));

		return getAllCoveringTestsForMethodGrouped(methodLocation, historyAccessOptionPlus100ms);
	}

	/**
	 * Returns the tests covering the given method, grouped by partition, or
	 * <code>null</code> if no testwise coverage exists.
	 */
	private PartitionedTestSet getAllCoveringTestsForMethodGrouped(MethodLocation method,
			HistoryAccessOption historyAccessOption) throws StorageException {
		CoverageUnitToMethodsMapIndex testsToMethodsMapIndex = openProjectIndex(
				CoverageUnitToMethodsMapIndex.class, historyAccessOption);
		// No partitions means no testwise coverage was ever stored at this time. The null result
		// maps to the documented 204 response, not an empty set.
		if (testsToMethodsMapIndex.getPartitions().isEmpty()) {
			return null;
		}
		MethodIdIndex methodIdIndex = openProjectIndex(MethodIdIndex.class, historyAccessOption);

		PartitionedTestSet testPathsByPartition = new PartitionedTestSet();
		// The method is resolved only by exact path and offset region at the shifted time. Offsets
		// from another revision of the file may find nothing.
		MethodId methodId = methodIdIndex.getMethodId(method);
		if (methodId == null) {
			// An unknown method gives an empty set rather than null, so clients can tell an
			// uncovered method from a project without testwise coverage.
			return testPathsByPartition;
		}

		return testsToMethodsMapIndex.getTestsCoveringMethod(methodId);
	}
}
