/*
 * Returns the stacktrace of one failed test execution. The execution is looked up by partition and
 * uniform path at the requested point in history, and its failure message is parsed into a
 * stacktrace. The path lookup index, opened at the same point, lets the parser attach uniform
 * paths to the frames. A missing execution gives 404, while a missing or unparseable message
 * returns null, which JAX-RS answers with 204 as the operation's responses declare.
 */
package com.melnevo.service.tests;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.Optional;

import org.solmerio.engine.index.core.path_lookup.PathLookupIndex;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.index.shared.stacktrace.component.Stacktrace;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.index.stacktrace.StacktraceParserFacade;
import org.solmerio.engine.index.stacktrace.parser.StacktraceParser;
import org.solmerio.engine.index.tests.TestExecutionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.uniformpath.UniformPath;

@Path("api/projects/{project}/tests/{test}/stacktrace")
public class StacktraceService extends ApiBase {

	/**
	 * Used as the description of the required partition query parameter.
	 */
	private static final String PARTITION_PARAMETER_DESCRIPTION =
			"This parameter must be set to the partition in which the test was uploaded.";

	@GET
	@RequiresProjectPermission(value = EProjectPermission.VIEW)
	@Operation(
			summary = "Get stacktrace of failed test execution",
			description = "Retrieves the stacktrace of the failed test execution at a given uniform path.",
			tags = {"Tests"},
			responses = {
					@ApiResponse(
							responseCode = "404",
							description = "Test execution could not be found."
					),
					@ApiResponse(
							responseCode = "204",
							description = "Test execution did not contain a stacktrace."
					)
			}
	)
	public Stacktrace getStacktrace(
			@Parameter(description = "Uniform path to retrieve the stacktrace for") @PathParam("test") UniformPath uniformPath,
			@QueryParam("partition") @Parameter(description =
					PARTITION_PARAMETER_DESCRIPTION, required = true) String partition,
			@QueryParam("t") @Parameter(description =
					"This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit) throws StorageException {
		// Computed once so that both indexes below are read at the same commit, and the frames are
		// resolved against paths from the same point in history as the execution.
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		TestExecutionIndex testExecutionIndex = openProjectIndex(TestExecutionIndex.class, historyAccessOption);
		TestExecutionWithPartition testExecutionWithPartition =
				testExecutionIndex.getTestExecution(partition, uniformPath);
		// Unlike a missing message, an unknown test execution is an error and turns into 404.
		if (testExecutionWithPartition == null) {
			throw new NotFoundException("Test execution for partition "
					+ partition + " at " + uniformPath + " could not be found.");
		}
		Optional<String> failureMessage = testExecutionWithPartition.getTestExecution().getMessage();
		if (failureMessage.isEmpty()) {
			// Without a failure message there is no stacktrace; it is parsed from the message on request.
			return null;
		}
		// Opened only once a message exists, so executions without a message never touch this
		// index.
		PathLookupIndex pathLookupIndex = openProjectIndex(PathLookupIndex.class, historyAccessOption);
		try {
			// Only StacktraceParserException is caught here; StorageException and any other
			// exception still propagate to the caller.
			return StacktraceParserFacade.parseStacktraceWithUniformPath(failureMessage.get(), pathLookupIndex);
		} catch (StacktraceParser.StacktraceParserException e) {
			/*
			 If the message can't be parsed as a stacktrace with uniform paths, we don't respond with anything here.
			 */
			return null;
		}
	}
}
