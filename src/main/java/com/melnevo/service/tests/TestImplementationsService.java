/*
 * Serves a test implementation of a project and the test executions that belong to it, both read
 * at the point in history chosen by the optional t parameter. The first endpoint reads the
 * implementation index by uniform path and answers 404 when nothing is stored. The executions
 * endpoint reads a separate index that maps an implementation path, in string form, to the set of
 * its execution paths.
 */
package com.melnevo.service.tests;

import com.melnevo.index.testimpact.TestImplementation;
import com.melnevo.index.testimpact.TestImplementationIndex;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.index.tests.TestImplementationPathToExecutionPathIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

@Path("api/projects/{project}/test-implementations/{testImplementation}")
public class TestImplementationsService extends ApiBase {

	/** Returns a test implementation. */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get test implementation", description = "Returns a test implementation.", tags = {"Tests"})
	public TestImplementation getTest(
			@PathParam("testImplementation") @Parameter(description = "The path of the test implementation to return.") UniformPath testUniformPath,
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit)
			throws StorageException {
		// Both endpoints open their index anew from the same kind of t parameter, so they can be
		// asked about the same commit.
		TestImplementationIndex testImplementationIndex = openProjectIndex(TestImplementationIndex.class,
				determineHistoryOption(commit));
		TestImplementation testImplementation = testImplementationIndex.getTestImplementation(testUniformPath);
		if (testImplementation == null) {
			// NotFoundException becomes a 404 rather than an empty body.
			throw new NotFoundException("Test " + testUniformPath + " does not exist!");
		}
		return testImplementation;
	}

	/** Returns the test executions for a given test implementation path. */
	@GET
	@Path("executions")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get test executions", description = "Returns the test executions for a given test implementation path.", tags = {"Tests"})
	public List<String> getTestExecutions(
			@PathParam("testImplementation") @Parameter(description = "The path of the test implementation for which to return the test executions.") UniformPath testUniformPath,
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit)
			throws StorageException {
		// This index maps implementation paths to execution paths and is opened at the history
		// point derived from t, just as in getTest.
		TestImplementationPathToExecutionPathIndex testImplementationPathToExecutionPathIndex = openProjectIndex(TestImplementationPathToExecutionPathIndex.class,
				determineHistoryOption(commit));
		// The index is keyed by the path's string form, so the UniformPath is converted with
		// toString before the lookup.
		Set<String> testExecutions = testImplementationPathToExecutionPathIndex.getExecutionPathsForImplementationPath(testUniformPath.toString());
		// An unknown implementation path can give null here; emptyIfNull turns it into an empty
		// set, so the answer is an empty list rather than a 404. Copying into an ArrayList gives a
		// List in the set's iteration order.
		return new ArrayList<>(CollectionUtils.emptyIfNull(testExecutions));
	}

}
