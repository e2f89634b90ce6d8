/*
 * Serves REST endpoints to create, list, fetch and delete instance-comparison snapshots and
 * comparisons, which live in two global indexes under random UUID keys. Creating either kind
 * stores an entry and schedules a job that does the actual work, so the endpoints return an ID at
 * once and status is read back later. Lookups accept ID prefixes and resolve them against the
 * caller's own entries. Creating a snapshot can also ask a remote instance over HTTP for a
 * snapshot with the same options and schedule a comparison between the two. Every snapshot-index
 * write runs under one named lock, because each snapshot carries the list of comparison IDs that
 * comparison creation and deletion update.
 */
package com.melnevo.service.admin.instance_comparison;

import com.google.common.collect.Iterables;
import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.admin.instance_comparison.EInstanceComparisonStatus;
import com.melnevo.index.admin.instance_comparison.comparison.InstanceComparisonComputation;
import com.melnevo.index.admin.instance_comparison.comparison.InstanceComparisonComputationIndex;
import com.melnevo.index.admin.instance_comparison.comparison.InstanceComparisonComputationOptions;
import com.melnevo.index.admin.instance_comparison.comparison.InstanceComparisonComputationTrigger;
import com.melnevo.index.admin.instance_comparison.comparison.InstanceComparisonResultBase;
import com.melnevo.index.admin.instance_comparison.comparison.ProjectComparisonResult;
import com.melnevo.index.admin.instance_comparison.comparison.ReducedInstanceComparisonComputation;
import com.melnevo.index.admin.instance_comparison.snapshot.InstanceComparisonSnapshotCreation;
import com.melnevo.index.admin.instance_comparison.snapshot.InstanceComparisonSnapshotCreationIndex;
import com.melnevo.index.admin.instance_comparison.snapshot.InstanceComparisonSnapshotCreationOptions;
import com.melnevo.index.admin.instance_comparison.snapshot.InstanceComparisonSnapshotCreationTrigger;
import com.melnevo.index.admin.instance_import.InstanceCredentials;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.locks.Lock;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.run.scheduling.SchedulingConstants;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.util.ProjectUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.authentication.AccessKeyIndex;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.shared.client.HttpRequest;
import org.solmerio.engine.service.shared.client.IDeserializationFormat;
import org.solmerio.engine.service.shared.client.ISerializationFormat;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.client.ServiceClientUris;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.function.RunnableWithException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Every HTTP endpoint below requires ACCESS_ADMINISTRATIVE_SERVICES. Most listing and lookup
 * endpoints then keep only entries whose options carry the logged-in user's name, while the "-all"
 * variants skip that filter.
 */
@Path("api/instance-comparison")
public class InstanceComparisonService extends ApiBase {

	/**
	 * Reads every entry of the global snapshot index, keeps those whose options name the current
	 * user, and sorts them by creation time in descending order. For example, createdOn values 5,
	 * 9 and 7 come back as 9, 7, 5.
	 */
	@GET
	@Path("snapshots")
	@Operation(summary = "Get all snapshots by the current user", description = "Returns the list of all available snapshots created by the logged-in user.",
			tags = {"Instance Comparison"})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public List<InstanceComparisonSnapshotCreation> getAllSnapshots() throws StorageException {
		InstanceComparisonSnapshotCreationIndex snapshotIndex = openGlobalIndex(InstanceComparisonSnapshotCreationIndex.class);
		PairList<String, InstanceComparisonSnapshotCreation> allSnapshots = snapshotIndex.getAllEntries();
		String username = getUser().getUsername();
		// Matching is exact, case-sensitive String equality on the username stored in the snapshot
		// options.
		List<InstanceComparisonSnapshotCreation> snapshotsOfThisUser = CollectionUtils.filter(allSnapshots.extractSecondList(),
					snapshot -> snapshot.getOptions().getUsername().equals(username));
		return CollectionUtils.sort(snapshotsOfThisUser, Comparator.comparingLong(InstanceComparisonSnapshotCreation::getCreatedOn).reversed());
	}

	/**
	 * Uses the same newest-first ordering as getAllSnapshots, but without the per-user filter.
	 */
	@GET
	@Path("snapshots-all")
	@Operation(summary = "Get all snapshots", description = "Returns the list of all available snapshots.",
			tags = {"Instance Comparison"})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public List<InstanceComparisonSnapshotCreation> getAllSnapshotsByAllUsers() throws StorageException {
		InstanceComparisonSnapshotCreationIndex snapshotIndex = openGlobalIndex(InstanceComparisonSnapshotCreationIndex.class);
		return CollectionUtils.sort(
					snapshotIndex.getAllEntries().extractSecondList(),
					Comparator.comparingLong(InstanceComparisonSnapshotCreation::getCreatedOn).reversed());
	}

	/**
	 * Filtering and newest-first sorting come from filterAndSortComparisons, the same helper
	 * getAssociatedComparisons uses, so both lists follow one rule.
	 */
	@GET
	@Path("comparisons")
	@Operation(summary = "Get all comparisons by the current user", description = "Returns the list of all available comparisons created by the logged-in user.",
			tags = {"Instance Comparison"})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public List<InstanceComparisonComputation> getAllComparisons() throws StorageException {
		InstanceComparisonComputationIndex comparisonIndex = openGlobalIndex(InstanceComparisonComputationIndex.class);
		PairList<String, InstanceComparisonComputation> allComparisons = comparisonIndex.getAllEntries();
		return filterAndSortComparisons(allComparisons.extractSecondList());
	}

	/**
	 * Built on getAllSnapshots, so the IDs belong to the current user only and keep the
	 * newest-first order.
	 */
	@GET
	@Path("snapshots/ids")
	@Operation(summary = "Get snapshot IDs by the current user", description = "Returns the list of IDs of all available snapshots created by the logged-in user. ",
			tags = {"Instance Comparison"})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public List<String> getAllSnapshotIds() throws StorageException {
		return CollectionUtils.map(getAllSnapshots(), InstanceComparisonSnapshotCreation::getId);
	}

	/**
	 * Built on getAllSnapshotsByAllUsers, so the IDs cover every user and keep the newest-first
	 * order.
	 */
	@GET
	@Path("snapshots/ids-all")
	@Operation(summary = "Get all snapshot IDs", description = "Returns the list of IDs of all available snapshots. ",
			tags = {"Instance Comparison"})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public List<String> getAllSnapshotIdsByAllUsers() throws StorageException {
		return CollectionUtils.map(getAllSnapshotsByAllUsers(), InstanceComparisonSnapshotCreation::getId);
	}

	/**
	 * Built on getAllComparisons, so only the caller's comparison IDs are returned, newest first.
	 */
	@GET
	@Path("comparisons/ids")
	@Operation(summary = "Get comparison IDs by the current user", description = "Returns the list of IDs of all available comparisons created by the logged-in user.",
			tags = {"Instance Comparison"})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public List<String> getAllComparisonIds() throws StorageException {
		return CollectionUtils.map(getAllComparisons(), InstanceComparisonComputation::getId);
	}

	/**
	 * The path id may be a prefix; it is resolved by getSnapshotForPrefix using the caller's name.
	 * With reduced=true the bulky input collections are emptied before the snapshot is returned.
	 */
	@GET
	@Path("snapshots/{id}")
	@Operation(summary = "Get a snapshot", description = "Returns a single snapshot identified by the given ID or ID prefix. The ID (prefix) must not be empty, but can be " +
				"as short as one character, as long as it unambiguously identifies the snapshot to be returned.", tags = {"Instance Comparison"})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public InstanceComparisonSnapshotCreation getSnapshot(@Parameter(description = "The ID of the snapshot to get. May be " +
					"an incomplete prefix, as long as it is unambiguous.") @PathParam("id") String snapshotId,
														  @Parameter(description = "A flag whether or not the detailed comparison inputs " +
																	"should be included in the reply") @QueryParam("reduced") boolean isReduced) throws StorageException {

		return getSnapshotForPrefix(snapshotId, getUser().getUsername(), openGlobalIndex(InstanceComparisonSnapshotCreationIndex.class), isReduced);
	}

	/**
	 * Being static, it needs no request context: the caller supplies the index and the username to
	 * match. A prefix matching exactly one entry returns that entry without looking at its owner.
	 * Only when zero or several entries match is the list narrowed to the user's own snapshots.
	 * Example: prefix "ab" matching one snapshot returns it; matching two, one of them the user's,
	 * returns the user's one; matching none gives NotFound; matching two of the user's gives
	 * BadRequest.
	 */
	public static @NonNull InstanceComparisonSnapshotCreation getSnapshotForPrefix(String snapshotIdPrefix, String username,
																				   InstanceComparisonSnapshotCreationIndex snapshotIndex,
																				   boolean isReduced) throws StorageException {
		PairList<String, InstanceComparisonSnapshotCreation> snapshotMatches = snapshotIndex.getEntriesStartingWith(snapshotIdPrefix);
		InstanceComparisonSnapshotCreation snapshot;
		if (snapshotMatches.size() == 1) {
			snapshot = snapshotMatches.getSecond(0);
		} else {
			List<InstanceComparisonSnapshotCreation> snapshotsOfThisUser = CollectionUtils.filter(snapshotMatches.extractSecondList(),
					snapshotMatch -> snapshotMatch.getOptions().getUsername().equals(username));
			if (snapshotsOfThisUser.isEmpty()) {
				throw new NotFoundException("Snapshot with ID " + snapshotIdPrefix + " was not found.");
			} else if (snapshotsOfThisUser.size() > 1) {
				throw new BadRequestException("More than one snapshot with ID prefix " + snapshotIdPrefix + " found.");
			} else {
				// The size checks above leave exactly one element, so getOnlyElement cannot throw
				// here.
				snapshot = Objects.requireNonNull(Iterables.getOnlyElement(snapshotsOfThisUser));
			}
		}

		// Emptying the global and per-project comparison inputs leaves only the snapshot metadata
		// in the reply. This acts on the object obtained from the index; nothing here writes it
		// back.
		if (isReduced) {
			snapshot.getGlobalComparisonInputs().clear();
			snapshot.getProjectComparisonInputs().clear();
		}

		return snapshot;
	}

	@GET
	@Path("comparisons/{id}")
	@Operation(summary = "Get comparison summary", description = "Returns the global comparison data, " +
				"the projects and the contributors for the projects for a single comparison identified by the given ID or ID prefix. " +
				"The ID (prefix) must not be empty, but can be as short as one character, as long as it unambiguously " +
				"identifies the comparison to be returned. Only comparisons created by the logged-in user are considered for this operation.",
			tags = {"Instance Comparison"})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public ReducedInstanceComparisonComputation getComparison(@Parameter(description = "The ID of the snapshot to get. May be " +
				"an incomplete prefix, as long as it is unambiguous.") @PathParam("id") String comparisonId) throws StorageException {
		InstanceComparisonComputation computation = getComparisonByPrefix(comparisonId);
		// The reduced view replaces the full per-project results with only the contributor names
		// per project. For example, project "p" with results from contributors "x" and "y" becomes
		// {"p": ["x", "y"]}. The full result for one contributor is fetched through
		// getProjectComparisonResultsForContributor.
		Map<String, List<String>> contributorsByProject = new HashMap<>();
		for (String project : computation.getProjectResultsByProject().getKeys()) {
			contributorsByProject.put(
					project,
					CollectionUtils.map(computation.getProjectResultsByProject().getCollection(project), InstanceComparisonResultBase::getContributor)
			);
		}
		return new ReducedInstanceComparisonComputation(
				computation.getId(),
				computation.getStatus(),
				computation.getOptions(),
				computation.getRemoteInstanceName(),
				computation.getRemoteInstanceMelnevoVersion(),
				computation.getProcessedProjects(),
				computation.getGlobalResults(),
				contributorsByProject,
				computation.getCreatedOn(),
				computation.getError()
		);
	}

	/**
	 * Unlike getSnapshotForPrefix, this always narrows prefix matches to the current user's
	 * comparisons first, so a unique prefix owned by another user is reported as not found. Zero
	 * remaining matches raise NotFound; more than one raises BadRequest.
	 */
	private InstanceComparisonComputation getComparisonByPrefix(String comparisonIdPrefix) throws StorageException {
		InstanceComparisonComputationIndex comparisonIndex = openGlobalIndex(InstanceComparisonComputationIndex.class);
		PairList<String, InstanceComparisonComputation> comparisonMatches =
				comparisonIndex.getEntriesStartingWith(comparisonIdPrefix);
		String username = getUser().getUsername();
		List<InstanceComparisonComputation> comparisonsOfThisUser =
				CollectionUtils.filter(comparisonMatches.extractSecondList(), comparison ->
						comparison.getOptions().getUsername().equals(username));
		if (comparisonsOfThisUser.isEmpty()) {
			throw new NotFoundException("Comparison with ID " + comparisonIdPrefix + " was not found.");
		} else if (comparisonsOfThisUser.size() > 1) {
			throw new BadRequestException("More than one comparison with ID prefix " + comparisonIdPrefix + " found.");
		}
		return Iterables.getOnlyElement(comparisonsOfThisUser);
	}

	@GET
	@Path("comparisons/{id}/{project}")
	@Operation(summary = "Get project comparison results", description = "Returns the comparison data for the specified comparison, project and contributor. " +
				"The comparison can be identified by the given ID or ID prefix." +
				"The ID (prefix) must not be empty, but can be as short as one character, as long as it unambiguously " +
				"identifies the comparison to be returned. Only comparisons created by the logged-in user are considered for this operation.",
			tags = {"Instance Comparison"})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public ProjectComparisonResult getProjectComparisonResultsForContributor(@Parameter(description = "The ID of the snapshot to get. May be " +
				"an incomplete prefix, as long as it is unambiguous.") @PathParam("id") String comparisonId,
				   @Parameter(description = "The name of the project.") @PathParam("project") String project,
				   @Parameter(description = "The contributor of the comparison.") @QueryParam("contributor") String contributor) throws StorageException {
		// Resolves the comparison by prefix, then the project key, then the first result whose
		// contributor equals the query parameter. Each missing level produces its own NotFound
		// message.
		InstanceComparisonComputation comparisonComputation = getComparisonByPrefix(comparisonId);
		// Checking the project key first lets the error text tell an unknown project apart from an
		// unknown contributor.
		if (!comparisonComputation.getProjectResultsByProject().containsCollection(project)) {
			throw new NotFoundException(
					"Comparison result of project '" + project + "' cannot be found in comparison '" + comparisonId + "'"
			);
		}
		// If several results share a contributor, findFirst returns the first one in collection
		// order.
		Optional<ProjectComparisonResult> result = comparisonComputation.getProjectResultsByProject().getCollection(project)
				.stream()
				.filter(projectComparisonResult -> projectComparisonResult.getContributor().equals(contributor))
				.findFirst();
		if (result.isEmpty()) {
			throw new NotFoundException(
					"Comparison result of '" + contributor + "' cannot be found in comparison '" + comparisonId + "' for project '" + project + "'"
			);
		}
		return result.get();
	}

	/**
	 * Loads the full, non-reduced snapshot only to read its status. Resolution follows
	 * getSnapshotForPrefix, including how it handles a prefix with a single match.
	 */
	@GET
	@Path("snapshots/{id}/status")
	@Operation(summary = "Get a snapshot status",
			description = "Returns the status (IN_PROGRESS, SUCCESS or FAILURE) of a single status identified by the given ID or ID prefix. The ID (prefix) must not be empty, but can be " +
				"as short as one character, as long as it unambiguously identifies a status. Only snapshots created by the logged-in user are considered for this operation.",
			tags = {"Instance Comparison"})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public EInstanceComparisonStatus getSnapshotStatus(@Parameter(description = "The ID of the snapshot. May be " +
					"an incomplete prefix, as long as it is unambiguous.") @PathParam("id") String snapshotId) throws StorageException {
		return getSnapshot(snapshotId, false).getStatus();
	}

	/**
	 * Goes through getComparisonByPrefix, so only the caller's comparisons are considered.
	 */
	@GET
	@Path("comparisons/{id}/status")
	@Operation(summary = "Get a comparison status", description = "Returns the status (IN_PROGRESS, SUCCESS or FAILURE) of a single comparison identified by the given ID or ID prefix. The ID (prefix) must not be empty, but can be " +
				"as short as one character, as long as it unambiguously identifies a comparison. Only comparisons created by the logged-in user are considered for this operation.",
			tags = {"Instance Comparison"})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public EInstanceComparisonStatus getComparisonStatus(
			@Parameter(description = "The ID of the comparison. May be " +
					"an incomplete prefix, as long as it is unambiguous.") @PathParam("id") String comparisonId
	) throws StorageException {
		return getComparisonByPrefix(comparisonId).getStatus();
	}

	@GET
	@Path("snapshots/{id}/comparisons")
	@Operation(summary = "Get associated comparisons", description = "Returns the associated comparisons of " +
				"a single snapshot identified by the given ID or ID prefix. The ID (prefix) must not be empty, but can be " +
				"as short as one character, as long as it unambiguously identifies a snapshot. Only snapshots created by the logged-in user are considered for this operation.",
			tags = {"Instance Comparison"})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public List<InstanceComparisonComputation> getAssociatedComparisons(@Parameter(description = "The ID of the snapshot. May be " +
				"an incomplete prefix, as long as it is unambiguous.") @PathParam("id") String snapshotId) throws StorageException {
		// The IDs come from the resolved snapshot. The looked-up comparisons then pass through
		// filterAndSortComparisons, which drops other users' comparisons and sorts newest first.
		List<String> associatedComparisonIds = getAssociatedComparisonIds(snapshotId);
		InstanceComparisonComputationIndex comparisonIndex = openGlobalIndex(InstanceComparisonComputationIndex.class);
		return filterAndSortComparisons(comparisonIndex.getValues(associatedComparisonIds));
	}

	@GET
	@Path("snapshots/{id}/comparisons/ids")
	@Operation(summary = "Get associated comparison IDs", description = "Returns the IDs of the associated " +
				"comparisons of a single snapshot identified by the given ID or ID prefix. The ID (prefix) must not be empty, but can be " +
				"as short as one character, as long as it unambiguously identifies a snapshot. Only snapshots created by the logged-in user are considered for this operation.",
			tags = {"Instance Comparison"})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public List<String> getAssociatedComparisonIds(@Parameter(description = "The ID of the snapshot. May be " +
				"an incomplete prefix, as long as it is unambiguous.") @PathParam("id") String snapshotId) throws StorageException {
		// Returns the ID list stored on the snapshot as is, in stored order, without a per-user
		// filter on the comparisons.
		return getSnapshot(snapshotId, false).getAssociatedComparisonComputationIds();
	}

	/**
	 * Stores a new snapshot entry keyed by a random UUID, schedules the job that fills it in, and
	 * returns the ID at once. Progress can be read through the status endpoint.
	 */
	@POST
	@Path("snapshots")
	@Operation(summary = "Create snapshot", description = "Triggers creation of a snapshot of this instance and " +
				"returns the ID of the created snapshot. Additionally, a remote snapshot with the same parameters can be created " +
				"and a comparison between the two scheduled.", tags = {"Instance Comparison"})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public String createSnapshot(@BeanParam CreateSnapshotParameters createSnapshotParameters)
				throws BadRequestException, SolmeRioException {
		String snapshotId = UUID.randomUUID().toString();
		// Without an end-timestamp form value, the cut-off defaults to the current time in
		// milliseconds. A given value must parse as a long: "12345" becomes 12345, while
		// non-numeric text makes Long.parseLong throw NumberFormatException.
		long endTimestamp = System.currentTimeMillis();
		if (!StringUtils.isEmpty(createSnapshotParameters.getEndTimestampString())) {
			endTimestamp = Long.parseLong(createSnapshotParameters.getEndTimestampString());
		}
		// The snapshot covers the projects visible to the calling user, resolved to primary public
		// IDs. The inclusion and exclusion patterns are stored in the same options.
		List<PublicProjectId> projectIds = ProjectUtils.resolveToPrimaryPublicId(getPermissions().getVisibleProjects());

		InstanceComparisonSnapshotCreationOptions options = new InstanceComparisonSnapshotCreationOptions(
				getUser().getUsername(),
				projectIds,
				createSnapshotParameters.getProjectInclusionPattern(),
				createSnapshotParameters.getProjectExclusionPattern(),
				endTimestamp,
				createSnapshotParameters.isDetailedSnapshot());
		InstanceComparisonSnapshotCreation snapshot = new InstanceComparisonSnapshotCreation(
				snapshotId,
				options,
				getInstanceName(),
				EMelnevoVersion.CURRENT_VERSION.toVersionObject()
		);
		// The entry is written before the job is scheduled, because the job descriptor carries
		// only the snapshot ID.
		writeSnapshot(snapshotId, snapshot);
		scheduleInstanceComparisonSnapshotCreationTrigger(snapshotId);

		// Only the exact value "on" enables the remote request; that is what an HTML checkbox
		// submits when ticked. Any other value, or none, skips it.
		if (!StringUtils.isEmpty(createSnapshotParameters.getShouldScheduleRemoteComparison())
					&& createSnapshotParameters.getShouldScheduleRemoteComparison().equals("on")) {
			// The local job is already scheduled, so a BadRequestException from the remote
			// request still leaves the local snapshot being created.
			requestRemoteComparison(snapshotId, options,
					getRemoteInstanceCredentials(createSnapshotParameters.getRemoteUrl(), createSnapshotParameters.getRemoteUserName(),
							createSnapshotParameters.getRemoteAccessToken()));
		}

		return snapshotId;
	}

	@POST
	@Path("comparisons")
	@Operation(summary = "Trigger comparison computation", description = "Triggers computation of the comparison " +
			"between two snapshots and returns the ID of the new comparison. One of the snapshots is stored locally, the other fetched from a remote instance.",
			tags = {"Instance Comparison"})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public String createComparison(@Parameter(description = "The ID of the local snapshot.") @FormParam("local-snapshot-id") String localSnapshotId,
								   @Parameter(description = "The ID of the remote snapshot. May be empty or an incomplete prefix, " +
										   "as long as exactly one remote snapshot is uniquely identified.") @FormParam("remote-snapshot-id")
										   String remoteSnapshotId,
								   @Parameter(description = "URL of the remote instance") @FormParam("remote-url") String remoteUrl,
								   @Parameter(description = "User name for the remote instance. May be empty, " +
										   "in this case locally logged in user is assumed.") @FormParam("remote-user") String remoteUserName,
								   @Parameter(description = "Access token for the remote instance. May be empty, " +
										   "in this case access token of locally logged in user is assumed.") @FormParam("remote-access-token") String remoteAccessToken
	) throws SolmeRioException {
		// Resolves the remote credentials, possibly falling back to the local user's, before
		// delegating to the private overload that requestRemoteComparison also uses.
		return createComparison(
				localSnapshotId,
				remoteSnapshotId,
				getRemoteInstanceCredentials(remoteUrl, remoteUserName, remoteAccessToken));
	}

	/**
	 * Writes the comparison, links its ID into the local snapshot, then schedules the computation
	 * job. The link step reads the local snapshot by exact ID, not by prefix, and throws
	 * StorageException if the snapshot is absent. At that point the comparison entry is already
	 * stored and no job has been scheduled for it.
	 */
	private String createComparison(String localSnapshotId, String remoteSnapshotId, InstanceCredentials remoteInstanceCredentials)
				throws StorageException {
		String comparisonId = UUID.randomUUID().toString();
		InstanceComparisonComputation comparison = new InstanceComparisonComputation(
				comparisonId,
				new InstanceComparisonComputationOptions(
						remoteInstanceCredentials, localSnapshotId, remoteSnapshotId, getUser().getUsername()
				));
		writeComparison(comparisonId, comparison);
		addComparisonComputationIdToSnapshot(localSnapshotId, comparisonId);
		scheduleInstanceComparisonComputationTrigger(comparisonId);
		return comparisonId;
	}

	@DELETE
	@Path("snapshots/{id}")
	@Operation(summary = "Delete snapshot", description = "Permanently deletes the given snapshot and all associated comparisons.",
			tags = {"Instance Comparison"})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void deleteSnapshot(
			@Parameter(description = "The ID of the snapshot to delete.") @PathParam("id") String snapshotId
	) throws BadRequestException, SolmeRioException {
		// The list gathers IDs inside the lambda, which cannot assign an outer local variable, and
		// carries them out of the critical section.
		List<String> comparisonIdsToRemove = new ArrayList<>();
		withSnapshotLock(() -> {
			InstanceComparisonSnapshotCreationIndex snapshotIndex =
					openGlobalIndex(InstanceComparisonSnapshotCreationIndex.class);
			// Lookup is by exact ID, not by prefix, and the removal happens while the snapshot
			// lock is held.
			InstanceComparisonSnapshotCreation snapshot = snapshotIndex.getValue(snapshotId);
			if (snapshot == null) {
				throw new NotFoundException("Snapshot with ID " + snapshotId + " was not found.");
			}
			comparisonIdsToRemove.addAll(snapshot.getAssociatedComparisonComputationIds());
			snapshotIndex.removeValue(snapshotId);
		});
		// Comparisons are deleted only after the lock is released, since deleteComparison takes
		// the same lock for its own snapshot update.
		for (String comparisonId : comparisonIdsToRemove) {
			deleteComparison(comparisonId);
		}
	}

	@DELETE
	@Path("comparisons/{id}")
	@Operation(summary = "Delete comparison", description = "Permanently deletes the given comparison.",
			tags = {"Instance Comparison"})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void deleteComparison(
			@Parameter(description = "The ID of the comparison to delete.") @PathParam("id") String comparisonId
	) throws SolmeRioException {
		// Removes the comparison entry first. Then, under the snapshot lock, it strips the
		// comparison's ID from every snapshot, whether or not that snapshot referenced it.
		InstanceComparisonComputationIndex comparisonIndex = openGlobalIndex(InstanceComparisonComputationIndex.class);
		comparisonIndex.removeValue(comparisonId);
		withSnapshotLock(() -> {
			InstanceComparisonSnapshotCreationIndex snapshotIndex =
						openGlobalIndex(InstanceComparisonSnapshotCreationIndex.class);
			PairList<String, InstanceComparisonSnapshotCreation> snapshots = snapshotIndex.getAllEntries();
			for (Pair<String, InstanceComparisonSnapshotCreation> snapshotPair : snapshots) {
				InstanceComparisonSnapshotCreation snapshot = snapshotPair.getSecond();
				snapshot.removeAssociatedComparisonComputationId(comparisonId);
			}
			// All snapshots are written back with setValues, because the ID removal was made on
			// the objects read out of the index.
			snapshotIndex.setValues(snapshots);
		});
	}

	/**
	 * Returns the local instance name from the server configuration; it is recorded in each new
	 * snapshot.
	 */
	private String getInstanceName() {
		return serviceInfo.getServerConfiguration().getInstanceName();
	}

	/**
	 * Accepts three cases. With no user and no token, it uses the local user's name and stored
	 * access key. With a token but no user, it pairs that token with the local user's name. With
	 * both, it uses them as given. A user without a token is rejected.
	 */
	private InstanceCredentials getRemoteInstanceCredentials(String remoteUrl, String remoteUserName, String remoteAccessToken) throws StorageException {
		if (!StringUtils.isEmpty(remoteUserName) && StringUtils.isEmpty(remoteAccessToken)) {
			// In this case username is assumed to be the remote username, so we don't want to use the access token of the local user.
			throw new BadRequestException(
					"Illegal configuration: If remote user name is supplied explicitly, access token must be supplied as well."
			);
		}
		if (StringUtils.isEmpty(remoteUserName)) {
			String localUserName = getUser().getUsername();
			remoteUserName = localUserName;
		}
		if (StringUtils.isEmpty(remoteAccessToken)) {
			// The local access key is looked up in AccessKeyIndex under the local username. A
			// missing or empty value raises BadRequest, whose message names the local user,
			// because remoteUserName was set to that name just above.
			AccessKeyIndex accessKeyIndex = openGlobalIndex(AccessKeyIndex.class);
			String localAccessToken = accessKeyIndex.getValue(getUser().getUsername());
			if (StringUtils.isEmpty(localAccessToken)) {
				throw new BadRequestException("No remote access token given, and could not read local access token. Does user \"" + remoteUserName + "\" have one?");
			}
			remoteAccessToken = localAccessToken;
		}
		// The URL is passed on as given; its protocol and reachability are checked in
		// ensureCredentialsAreValid, which requestRemoteComparison calls.
		return new InstanceCredentials(remoteUrl, remoteUserName, remoteAccessToken);
	}

	/**
	 * Test-connects to the remote first, so a bad URL or bad credentials fail before any
	 * comparison is created. It then either creates a comparison against a generated legacy ID or
	 * asks the remote to build its own snapshot with the same options.
	 */
	private void requestRemoteComparison(String localSnapshotId, InstanceComparisonSnapshotCreationOptions options, InstanceCredentials remoteInstanceCredentials)
				throws BadRequestException {
		ensureCredentialsAreValid(remoteInstanceCredentials);
		// The form field names match the @FormParam names of CreateSnapshotParameters, so the
		// remote's createSnapshot endpoint reads the same options. Since
		// schedule-remote-comparison is not sent, the remote does not request a comparison in
		// return.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The timestamp is sent as its decimal string, so 12345 becomes "12345", which
		// createSnapshot parses back with Long.parseLong.
		params.add(new BasicNameValuePair("end-timestamp", options.getEndTimestamp() + ""));
		params.add(new BasicNameValuePair("detailed-snapshot", String.valueOf(options.isDetailedSnapshot())));
		// Null patterns are left out rather than sent as empty fields.
		Optional.ofNullable(options.getProjectInclusionPattern())
					.ifPresent(option -> params.add(new BasicNameValuePair("project-inclusion-pattern", option)));
		Optional.ofNullable(options.getProjectExclusionPattern())
					.ifPresent(option -> params.add(new BasicNameValuePair("project-exclusion-pattern", option)));

		try {
			if (InstanceComparisonComputationTrigger.isLegacyInstance(remoteInstanceCredentials)) {
				// For a legacy remote instance no remote snapshot is requested; the comparison uses a generated legacy snapshot ID.
				createComparison(localSnapshotId, "legacy-" + UUID.randomUUID(), remoteInstanceCredentials);
				return;
			}

			// The remote replies with its new snapshot ID as a JSON string; an empty reply raises
			// BadRequest.
			String remoteSnapshotId = postSnapshotCreationRequest(params, remoteInstanceCredentials.toServerDetails());
			if (StringUtils.isEmpty(remoteSnapshotId)) {
				throw new BadRequestException("Error during request of remote snapshot creation");
			}
			createComparison(localSnapshotId, remoteSnapshotId, remoteInstanceCredentials);
		} catch (ServiceCallException | SolmeRioException e) {
			throw new BadRequestException("Error during request of remote snapshot creation", e);
		}
	}

	/**
	 * Rejects URLs that do not start with "http", so both http and https pass, then makes a test
	 * call. A 401 or 403 maps to an invalid-credentials message; any other failure maps to an
	 * unreachable message.
	 */
	private static void ensureCredentialsAreValid(InstanceCredentials remoteInstanceCredentials) {
		String melnevoUrl = remoteInstanceCredentials.getMelnevoUrl();
		if (!melnevoUrl.startsWith("http")) {
			throw new BadRequestException("Remote Melnevo URL \"" + melnevoUrl + "\" doesn't have a valid protocol");
		}
		try {
			tryConnect(remoteInstanceCredentials.toServerDetails());
		} catch (ServiceCallException e) {
			if (e.getStatusCode() == Response.Status.UNAUTHORIZED.getStatusCode() || e.getStatusCode() == Response.Status.FORBIDDEN.getStatusCode()) {
				throw new BadRequestException("Invalid credentials provided for Melnevo instance under URL " + melnevoUrl, e);
			} else {
				throw new BadRequestException("Remote Melnevo instance not reachable under URL " + melnevoUrl, e);
			}
		}
	}

	/**
	 * POSTs the form-encoded params to the remote's global instance-comparison/snapshots path, the
	 * same path as createSnapshot here, and decodes the JSON body as a String.
	 */
	private static String postSnapshotCreationRequest(List<NameValuePair> params, ServerDetails serverDetails)
				throws ServiceCallException {
		return HttpRequest.with(
				serverDetails,
				HttpRequest.post(
						ISerializationFormat.toUrlEncodedFormData(),
						params,
						IDeserializationFormat.fromJson(String.class),
						ServiceClientUris.getGlobal("instance-comparison/snapshots", serverDetails)
				)
		);
	}

	/**
	 * Fetches the remote's project aliases only to show that the URL and credentials work; the
	 * result is discarded. The URI is built against VERSION_5_2_0.
	 */
	private static void tryConnect(ServerDetails serverDetails) throws ServiceCallException {
		HttpRequest.with(
				serverDetails,
				HttpRequest.get(
						IDeserializationFormat.fromJsonList(String.class),
						ServiceClientUris.getGlobal(
								"projects/aliases", serverDetails, EMelnevoVersion.VERSION_5_2_0.toVersionObject()
						)
				)
		);
	}

	/**
	 * Snapshot writes go through the snapshot lock, so they do not interleave with the
	 * read-modify-write updates in addComparisonComputationIdToSnapshot and deleteComparison.
	 */
	private void writeSnapshot(String id, InstanceComparisonSnapshotCreation snapshot) throws StorageException {
		withSnapshotLock(() -> {
			openGlobalIndex(InstanceComparisonSnapshotCreationIndex.class).setValue(id, snapshot);
		});
	}

	/**
	 * Comparison writes are not locked; comparison entries are never read back and modified in
	 * this class, only written or removed.
	 */
	private void writeComparison(String id, InstanceComparisonComputation comparison) throws StorageException {
		openGlobalIndex(InstanceComparisonComputationIndex.class).setValue(id, comparison);
	}

	/**
	 * Queues InstanceComparisonSnapshotCreationTrigger as an external job on the maintenance
	 * project, passing the snapshot ID and a message naming the request.
	 */
	private void scheduleInstanceComparisonSnapshotCreationTrigger(String snapshotId) throws StorageException {
		SchedulerCommunicator.scheduleExternalJob(
					getIndexLayer(),
					new JobDescriptor(
							SchedulingConstants.MAINTENANCE_PROJECT_INTERNAL_ID,
							SchedulingConstants.MAINTENANCE_PROJECT_PUBLIC_ID,
							InstanceComparisonSnapshotCreationTrigger.class,
							null,
							snapshotId,
							"Scheduled due to snapshot creation request '" + snapshotId + "'."
					)
		);
	}

	/**
	 * Follows the same scheduling pattern as the snapshot trigger, using
	 * InstanceComparisonComputationTrigger and the comparison ID.
	 */
	private void scheduleInstanceComparisonComputationTrigger(String comparisonId) throws StorageException {
		SchedulerCommunicator.scheduleExternalJob(
					getIndexLayer(),
					new JobDescriptor(
							SchedulingConstants.MAINTENANCE_PROJECT_INTERNAL_ID,
							SchedulingConstants.MAINTENANCE_PROJECT_PUBLIC_ID,
							InstanceComparisonComputationTrigger.class,
							null,
							comparisonId,
							"Scheduled due to instance comparison request '" + comparisonId + "'."
					)
		);
	}

	/**
	 * Read, modify and write happen under one lock hold, so two comparisons added to the same
	 * snapshot at once cannot overwrite each other's ID.
	 */
	private void addComparisonComputationIdToSnapshot(String localSnapshotId, String comparisonId)
				throws StorageException {
		withSnapshotLock(() -> {
			InstanceComparisonSnapshotCreationIndex snapshotIndex =
					openGlobalIndex(InstanceComparisonSnapshotCreationIndex.class);
			InstanceComparisonSnapshotCreation snapshot = snapshotIndex.getValue(localSnapshotId);
			if (snapshot == null) {
				throw new StorageException("Did not find local snapshot for given ID " + localSnapshotId, null);
			}
			snapshot.addAssociatedComparisonComputationId(comparisonId);
			snapshotIndex.setValue(localSnapshotId, snapshot);
		});
	}

	/**
	 * Every caller uses the same lock name, so the snapshot-index writes in this class run one at
	 * a time. Unlock sits in finally, so an exception in the critical section still releases the
	 * lock.
	 */
	private void withSnapshotLock(RunnableWithException<StorageException> criticalSection) throws StorageException {
		Lock lock = serviceInfo.getLockProvider().obtainLock("instance-comparison-snapshot-creation");
		lock.lock();
		try {
			criticalSection.run();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Keeps comparisons whose options name the current user and orders them by createdOn
	 * descending, newest first.
	 */
	private List<InstanceComparisonComputation> filterAndSortComparisons(List<InstanceComparisonComputation> comparisons) {
		String username = getUser().getUsername();
		List<InstanceComparisonComputation> comparisonsOfThisUser =
				CollectionUtils.filter(comparisons, comparison -> comparison.getOptions().getUsername().equals(username));
		return CollectionUtils.sort(comparisonsOfThisUser, Comparator.comparingLong(InstanceComparisonComputation::getCreatedOn).reversed());
	}

	private static class CreateSnapshotParameters {

		/**
		 * Kept as a String so an absent field can be detected. createSnapshot parses it to a long
		 * in the same millisecond unit as System.currentTimeMillis.
		 */
		@Parameter(description = "The timestamp used to determine when to cut off comparison. " +
				"Useful when one instance has an ongoing analysis, and the other does not.")
		@FormParam("end-timestamp")
		private String endTimestampString;

		@Parameter(description = "Optional regex pattern to specify which projects should be included in the snapshot.")
		@FormParam("project-inclusion-pattern")
		private String projectInclusionPattern;

		@Parameter(description = "Optional regex pattern to specify which projects should be excluded from the snapshot.")
		@FormParam("project-exclusion-pattern")
		private String projectExclusionPattern;

		/**
		 * Compared against "on" in createSnapshot rather than declared as a boolean.
		 */
		@Parameter(description = "Whether to schedule a comparison with a remote instance that uses the same parameters.")
		@FormParam("schedule-remote-comparison")
		private String shouldScheduleRemoteComparison;

		/**
		 * Read only when the remote comparison is requested; the same applies to the two
		 * credential fields below.
		 */
		@Parameter(description = "URL of the remote instance")
		@FormParam("remote-url")
		private String remoteUrl;

		@Parameter(description = "User name for the remote instance. May be empty, " +
				"in this case locally logged in user is assumed.")
		@FormParam("remote-user")
		private String remoteUserName;

		@Parameter(description = "Access token for the remote instance. May be empty, " +
				"in this case access token of locally logged in user is assumed.")
		@FormParam("remote-access-token")
		private String remoteAccessToken;

		/**
		 * A primitive boolean, so an absent form field yields false; it is also forwarded to the
		 * remote as "detailed-snapshot".
		 */
		@Parameter(description = "Whether a more detailed snapshot should be created " +
				"(i.e. includes which findings are present). May slow down the snapshot creation and comparison " +
				"computation depending on instance size.")
		@FormParam("detailed-snapshot")
		private boolean detailedSnapshot;

		public String getEndTimestampString() {
			return endTimestampString;
		}

		public String getProjectInclusionPattern() {
			return projectInclusionPattern;
		}

		public String getProjectExclusionPattern() {
			return projectExclusionPattern;
		}

		public String getShouldScheduleRemoteComparison() {
			return shouldScheduleRemoteComparison;
		}

		public String getRemoteUrl() {
			return remoteUrl;
		}

		public String getRemoteUserName() {
			return remoteUserName;
		}

		public String getRemoteAccessToken() {
			return remoteAccessToken;
		}

		public boolean isDetailedSnapshot() {
			return detailedSnapshot;
		}
	}
}
