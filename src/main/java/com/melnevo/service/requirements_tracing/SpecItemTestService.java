/*
 * Lists the test executions of every test that references one spec item at an optional commit. The
 * spec item's code references give distinct test implementation paths, and these are flattened
 * into a set of execution paths. Each execution path is then paired with every partition of the
 * test execution index to form lookup keys. Executions are fetched for all keys at once, and
 * absent ones are dropped.
 */
package com.melnevo.service.requirements_tracing;

import com.melnevo.index.issue_reference.SpecItemCodeReferenceIndex;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.solmerio.engine.index.issue_reference.SpecItemCodeReference;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.index.tests.TestExecutionIndex;
import org.solmerio.engine.index.tests.TestImplementationPathToExecutionPathIndex;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * The spec item ID is part of the base path, so the single GET method below needs no path of its
 * own.
 */
@Path("api/projects/{project}/spec-items/{id}/test-executions")
public class SpecItemTestService extends ApiBase {

	/**
	 * Retrieves all test executions for tests that have a reference to the spec item.
	 */
	@GET
	@Operation(
			summary = "Get spec item test executions",
			description = "Retrieves all test executions for tests that have a reference to the spec item.",
			tags = {"Specification Items", "Tests"}
	)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<TestExecutionWithPartition> getTestExecutions(
			@Parameter(description = "ID of the spec item to fetch") @PathParam("id") String specItemId,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {
		// Every index below is opened with this same option, so code references, path mapping and
		// executions all reflect one commit.
		HistoryAccessOption historyOption = determineHistoryOption(commit);

		// Get spec items code references
		SpecItemCodeReferenceIndex specItemCodeReferenceIndex = openProjectIndex(SpecItemCodeReferenceIndex.class,
				historyOption);
		// The raw path string is used directly as the index key.
		List<SpecItemCodeReference> codeReferences = specItemCodeReferenceIndex.getValue(specItemId);
		// A spec item without references has no tests, so an empty list is returned instead of
		// null.
		if (codeReferences == null) {
			return Collections.emptyList();
		}

		// Get the tests for the code references
		List<String> testImplementationPaths = codeReferences.stream()
				.map(SpecItemCodeReference::getTestImplementationUniformPath)
				.filter(Objects::nonNull)
				.sorted()
				.distinct()
				.toList();
		// Implementation paths are sorted and deduplicated first, so each one is resolved only
		// once.
		TestImplementationPathToExecutionPathIndex testImplementationPathToExecutionPathIndex
				= openProjectIndex(TestImplementationPathToExecutionPathIndex.class, historyOption);
		// The flat set merges execution paths shared by several implementation paths, so each
		// execution path is queried only once.
		Set<String> executionPaths = testImplementationPathToExecutionPathIndex.getExecutionPathsForImplementationPathsFlat(testImplementationPaths);

		// Get test executions
		TestExecutionIndex testExecutionIndex = openProjectIndex(TestExecutionIndex.class,
				historyOption);
		// Keys are built for every partition because an execution path may have been run in any of
		// them.
		List<String> partitions = testExecutionIndex.getPartitions();

		List<PartitionAndPath> keys = new ArrayList<>();
		// The key count is partitions times execution paths, for example 2 partitions and 3 paths
		// give 6 keys.
		for (String partition : partitions) {
			for (String testExecutionUniformPath : executionPaths) {
				keys.add(new PartitionAndPath(partition, testExecutionUniformPath));
			}
		}

		// Null entries are removed, so only executions that exist for a partition and path pair
		// are returned.
		return CollectionUtils.filter(testExecutionIndex.getTestExecutionsForPartitionAndPaths(keys), Objects::nonNull);
	}

}
