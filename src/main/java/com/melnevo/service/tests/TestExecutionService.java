/*
 * Answers questions about the test executions of a project at a point in history chosen by the
 * optional t parameter: the execution itself, its implementation path, the partitions it appears
 * in, its execution unit, and all partitions of the project. Lookups by partition and path go to
 * the test execution index. The implementation path and the per-test partitions come from the test
 * links index, which is looked up by execution path alone. Each method opens its index anew per
 * request and shares no state with the others.
 */
package com.melnevo.service.tests;

import com.melnevo.index.testimpact.TestLinks;
import com.melnevo.index.testimpact.TestLinksIndex;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.List;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.index.tests.TestExecutionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Rest service for discovering tests. */
@Path("api/projects/{project}/test-executions")
public class TestExecutionService extends ApiBase {

	/**
	 * Get a single test execution.
	 */
	@GET
	@Operation(summary = "Get test execution", description = "Retrieves a single test execution", tags = {"Tests"})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public TestExecutionWithPartition getTestExecutionWithPartition(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = "Uniform path to retrieve test executions for") @QueryParam("uniform-path") UniformPath uniformPath,
			@Parameter(description = "Partition to retrieve test executions for") @QueryParam("partition") String partition)
			throws StorageException {
		// This endpoint has no sub-path of its own; the test and the partition come as query
		// parameters rather than path segments.
		TestExecutionIndex testExecutionIndex = openProjectIndex(TestExecutionIndex.class, determineHistoryOption(commit));
		// The result is returned as is, so an unknown execution gives null and thus a 204 answer,
		// not the 404 that the other lookups here raise.
		return testExecutionIndex.getTestExecution(partition, uniformPath);
	}


	/**
	 * Get a single test implementation path corresponding to the given test execution.
	 */
	@GET
	@Path("{testExecution}/implementation")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get test implementation path",
			description = "Returns a test executions corresponding implementation path.",
			tags = {"Tests"})
	public @Nullable String getTest(
			@PathParam("testExecution") @Parameter(description = "The path of the test for which to return the test implementation path.") UniformPath testUniformPath,
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit)
			throws StorageException {
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		// No partition is needed here; the entry is looked up by execution path only and carries
		// both the implementation path and the partitions.
		TestLinksIndex testLinksIndex = openProjectIndex(TestLinksIndex.class, historyAccessOption);
		TestLinks testLinks = testLinksIndex.getValue(testUniformPath);
		// An unknown path is a 404, while a known path without an implementation path yields null
		// and so a 204.
		if (testLinks == null) {
			throw new NotFoundException("No test execution found for the given path.");
		}
		return testLinks.getTestImplementation();
	}

	/** Returns all the partitions a given test execution exists in. */
	@GET
	@Path("{testExecution}/partitions")
	@Operation(summary = "Get test execution partitions",
			description = "Returns all partitions in which the test execution path exists.",
			tags = {"Tests"})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public Set<String> getPartitions(
			@PathParam("testExecution") @Parameter(description = "The path of the test for which to return the partitions.") UniformPath testUniformPath,
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit)
			throws StorageException {
		// Each method derives its own history option from t; nothing is kept between requests.
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		// This is the same lookup as in getTest; only the value read from the entry differs.
		TestLinksIndex testLinksIndex = openProjectIndex(TestLinksIndex.class, historyAccessOption);
		TestLinks testLinks = testLinksIndex.getValue(testUniformPath);
		if (testLinks == null) {
			throw new NotFoundException("No test execution found for the given path.");
		}
		// Returned as a set, so no partition is listed twice.
		return testLinks.getPartitions();
	}

	/** Gets the execution unit the given test path belongs to. */
	@GET
	@Path("{testExecution}/partitions/{partition}/execution-unit")
	@Operation(summary = "Get the execution unit",
			description = "Returns the path of the execution unit the given test belongs to.",
			tags = {"Tests"})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public @Nullable String getExecutionUnit(
			@PathParam("testExecution") @Parameter(description = "The path of the test for which to return the execution unit.") UniformPath testUniformPath,
			@PathParam("partition") String partition,
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit)
			throws StorageException {
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		// Here the partition is part of the request path, and the test execution index is used
		// because the execution unit is read from the execution itself.
		TestExecutionIndex testLinksIndex = openProjectIndex(TestExecutionIndex.class, historyAccessOption);
		TestExecutionWithPartition execution = testLinksIndex.getTestExecution(partition, testUniformPath);
		// Null means there is no execution for this path in this partition, even if the path
		// exists in other partitions.
		if (execution == null) {
			throw new NotFoundException("No test execution found for the given path and partition.");
		}
		// May be null, as the Nullable return type allows, and JAX-RS then answers 204.
		return execution.getTestExecution().getExecutionUnit();
	}

	/** Returns all available test execution partitions */
	@GET
	@Path("partitions/all")
	@Operation(summary = "Get all test execution partitions",
			description = "Returns all available test execution partitions of the project that have been uploaded and processed up to the given commit.",
			tags = {"Tests"})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<String> getAllPartitions(
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit)
			throws StorageException {
		// Unlike the other methods, this needs no test path: the partitions are read for the whole
		// project at the given commit.
		TestExecutionIndex testExecutionIndex = openProjectIndex(TestExecutionIndex.class, determineHistoryOption(commit));
		return testExecutionIndex.getPartitions();
	}

}
