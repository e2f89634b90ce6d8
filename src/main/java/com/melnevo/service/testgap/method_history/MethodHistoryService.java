package com.melnevo.service.testgap.method_history;

import com.melnevo.index.commit_alert.CommitAlertIndex;
import com.melnevo.service.commits.RepositoryLogFilter;
import com.melnevo.service.commits.ResourceAndMethodHistoryFilter;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.doc.EServiceType;
import org.solmerio.engine.service.api.doc.ServiceType;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * The ".*" pattern lets the uniform path contain slashes.
 */
@Path("api/projects/{project}/methods/history/{uniformPath: .*}")
@ServiceType(EServiceType.WEB_UI)
public class MethodHistoryService extends MethodHistoryServiceBase {

	/** The character-based offset in file on which the method starts (at the specified time). */
	public final static String START_OFFSET_PARAMETER_NAME = "start-offset";

	/** The character-based offset in file on which the method ends (at the specified time). */
	public final static String END_OFFSET_PARAMETER_NAME = "end-offset";

	/** The baseline timestamp relative to which the detailed history should be shown. */
	public final static String BASELINE_TIMESTAMP_PARAMETER_NAME = "baseline-timestamp";

	/**
	 * The action method for the service.
	 *
	 * @param uniformPath
	 * 		Uniform path of the method within commit.
	 * @param startOffset
	 * 		The character-based offset in file on which the method starts.
	 * @param endOffset
	 * 		The character-based offset in file on which the method ends.
	 * @param commit
	 * 		The commit at which the method was located at the specified offsets.
	 * @param partitions
	 * 		The partitions from which coverage uploads should be retrieved.
	 * @see MethodHistoryEntriesWrapper
	 */
	@GET
	@Operation(summary = "Get method history", description = "Returns the method history entries including changes, " +
			"renamings or movements and points in time where method has been tested.", tags = "Project")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public MethodHistoryEntriesWrapper getMethodHistory(
			@Parameter(description = "Uniform path to retrieve the metric history for.", required = true,
					allowEmptyValue = true) @PathParam("uniformPath") String uniformPath,
			@Parameter(description = "The character-based offset in file on which the method starts (at the specified time).", required = true) @QueryParam(START_OFFSET_PARAMETER_NAME) int startOffset,
			@Parameter(description = "The character-based offset in file on which the method ends (at the specified time).", required = true) @QueryParam(END_OFFSET_PARAMETER_NAME) int endOffset,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since" +
					" 1970) for which the data should be provided. This can optionally be prefixed by the name of the" +
					" branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = "The partitions from which coverage uploads should be retrieved. If not set, all " +
					"partitions in the project are used.") @QueryParam("partitions") Set<String> partitions,
			@Parameter(description = "The cross-annotation projects to retrieve execution information from.") @QueryParam("cross-annotation-project-patterns") List<PublicProjectId> crossAnnotationProjects,
			@Parameter(description = "The baseline until to compute detailed history.", allowEmptyValue = true) @QueryParam(BASELINE_TIMESTAMP_PARAMETER_NAME) long baselineTimestamp,
			@BeanParam RepositoryLogFilter repositoryLogFilter) throws StorageException {
		// Read permission in every cross-annotation project is checked before any index work
		// starts.
		getPermissions().checkReadInProjects(crossAnnotationProjects);
		// The partitions are stored as given and may be null. Unlike the changelog endpoint, this
		// method applies no default of all partitions.
		this.partitions = partitions;
		repositoryLogIndex = openProjectIndex(RepositoryLogIndex.class, null);
		userAliasLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());
		initializeCrossAnnotator(crossAnnotationProjects);

		CommitDescriptor endCommit = resolve(commit);
		// The offsets locate the method in the file at the resolved commit. If omitted, these
		// primitive query parameters arrive as 0.
		OffsetBasedRegion region = new OffsetBasedRegion(startOffset, endOffset);
		// If omitted, baselineTimestamp arrives as 0, since it is a primitive long query
		// parameter.
		SortedSet<UserResolvedMethodHistoryEntry> entries = collectMethodHistoryEntries(uniformPath, endCommit, region, baselineTimestamp);
		// The last tested timestamp is computed from the unfiltered entries, so the filter below
		// never changes it.
		long lastTestedTimestamp = getLastTestedTimestamp(entries);

		// The filter is built on the branch of the unresolved commit parameter.
		ResourceAndMethodHistoryFilter filter = ResourceAndMethodHistoryFilter.createFromFilterParam(repositoryLogFilter,
				getProjectStorageSystem().openProjectIndex(CommitAlertIndex.class, null),
				commit == null ? null : commit.getBranchName().orElse(null));

		// A null filter means no filtering is requested, and the entries are returned as
		// collected.
		if (filter != null) {
			entries = filter.filterMethodHistoryEntries(entries, repositoryLogIndex);
		}

		return new MethodHistoryEntriesWrapper(entries, crossAnnotationExecutionProjects, lastTestedTimestamp);
	}
}
