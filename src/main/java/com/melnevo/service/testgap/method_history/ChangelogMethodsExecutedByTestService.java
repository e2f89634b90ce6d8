/*
 * Serves the commit history for every method that a given test execution covered, within a
 * start-to-end commit range. The endpoint checks that the path is a test execution and that the
 * range runs forward in time. It then sets the inherited instance state: repository log index,
 * partitions, user alias lookup and cross annotator. The coverage index maps the test to method
 * ids, and the method id index maps those ids to locations. Those locations and the resolved range
 * go to the inherited history lookup, which relies on the state set just before it.
 */
package com.melnevo.service.testgap.method_history;

import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testimpact.CoverageUnitToMethodsMapIndex;
import com.melnevo.index.testimpact.MethodId;
import com.melnevo.index.testimpact.MethodIdIndex;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Lists the commit history of all the methods executed by the given test. */
@Path("api/projects/{project}/tests/{testUniformPath}/executed-methods-changelog")
public class ChangelogMethodsExecutedByTestService extends MethodHistoryServiceBase {

	/**
	 * Returns the commit history of commits that affected code executed by the given test
	 *
	 * @param startCommit            start commit of the range. Must be earlier than the end commit.
	 * @param endCommit              end commit of the range.
	 * @param partitions             the partitions to include. If empty, all partitions are used.
	 * @param testUniformPath        uniform path of the test whose executed methods should be used.
	 * @return the method history entries of the executed methods within the commit range.
	 */
	@GET
	@Operation(summary = "Get related changes to a test", description = "Returns the commit history of commits that"
			+ " affected code tested by the test.", tags = "Test Coverage", responses = {
			@ApiResponse(responseCode = "400", description = "The given path is not a test.") })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public MethodHistoryEntriesWrapper getHistoryForChangedMethods(
			@PathParam("testUniformPath") UniformPath testUniformPath,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since" +
									 " 1970) for which the data should be provided. This can optionally be prefixed by the name of the" +
									 " branch, followed by a colon.") @QueryParam("baseline") UnresolvedCommitDescriptor startCommit,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since" +
									 " 1970) for which the data should be provided. This can optionally be prefixed by the name of the" +
									 " branch, followed by a colon.") @QueryParam("end") UnresolvedCommitDescriptor endCommit,
			@Parameter(description = "This parameter may be given multiple times. Specifies the test coverage partitions to " +
									 "consider. If this parameter is omitted every partition will be taken.") @QueryParam("partitions") Set<String> partitions) throws StorageException {
		// A path that is not a test execution is rejected with a 400 before any commit is resolved
		// or any index is opened.
		if (!testUniformPath.isTestExecutionPath()) {
			throw new BadRequestException("The given path is not a test execution.");
		}
		CommitDescriptor startCommitResolved = resolve(startCommit);
		CommitDescriptor endCommitResolved = resolve(endCommit);
		// Equal timestamps are rejected as well, so start 1000 with end 1000 fails; the range must
		// strictly advance.
		if (startCommitResolved.getTimestamp() >= endCommitResolved.getTimestamp()) {
			throw new BadRequestException("Invalid timeframe. Start commit must be earlier than end commit.");
		}

		// The access option comes from the unresolved end commit, so coverage and method ids are
		// read as of the end of the range, not its start.
		HistoryAccessOption historyAccessOption = determineHistoryOption(endCommit);

		repositoryLogIndex = openProjectIndex(RepositoryLogIndex.class, null);

		// A null or empty partitions parameter falls back to every partition on the end commit's
		// branch, copied into a new HashSet.
		if (partitions != null && !partitions.isEmpty()) {
			this.partitions = partitions;
		} else {
			this.partitions = new HashSet<>(getAllPartitions(endCommitResolved.getBranchName()));
		}
		userAliasLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());
		// An empty list means no cross-annotation projects are requested for this endpoint.
		initializeCrossAnnotator(List.of());

		// This passes the field rather than the parameter, so the fallback partitions from above
		// are used when none were given.
		List<MethodLocation> testedMethods = getTestedMethods(testUniformPath, this.partitions, historyAccessOption);

		SortedSet<UserResolvedMethodHistoryEntry> entries = getMethodHistoryEntriesForMethodLocations(startCommitResolved, endCommitResolved, testedMethods);

		// The end commit's timestamp fills the last-tested slot; it is not derived from the
		// returned entries.
		return new MethodHistoryEntriesWrapper(entries, crossAnnotationExecutionProjects, endCommitResolved.getTimestamp());
	}

	/**
	 * Both indices are opened with the same access option, so ids from the coverage index are
	 * looked up in the method id index at the same point in history.
	 */
	private List<MethodLocation> getTestedMethods(UniformPath uniformPath, Set<String> partitions,
												  HistoryAccessOption historyAccessOption) throws StorageException {
		CoverageUnitToMethodsMapIndex coverageIndex = openProjectIndex(CoverageUnitToMethodsMapIndex.class,
				historyAccessOption);

		Set<MethodId> methodIds = coverageIndex.getMethodsCoveredBy(uniformPath, partitions);

		MethodIdIndex methodIdIndex = openProjectIndex(MethodIdIndex.class, historyAccessOption);

		return methodIdIndex.getMethodLocations(methodIds);
	}
}
