package com.melnevo.service.commits;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntryAggregate;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.repository.RepositoryLogFileUtils;
import org.solmerio.engine.service.shared.data.UserResolvedRepositoryLogEntry;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.engine.service.user.UserResolveUtils;

/**
 * Obtains the full repository log.
 */
@Path("api/projects/{project}/repository-logs")
public class RepositoryLogListingService extends ApiBase {

	/**
	 * Appended verbatim to the description of every operation in this class, so its wording shows
	 * up in all four endpoint docs.
	 */
	private static final String COMMIT_DESCRIPTION_TEXT = "A commit is identified as branch1@timestamp1"
			+ "All timestamps are interpreted as milliseconds since 1970. If no commits are provided, all log entries are returned. Commits are separated by comma.";

	/**
	 * Used both as the query parameter name and in the docs, so renaming it changes the public
	 * API.
	 */
	private static final String PRIVACY_AWARE_PARAMETER = "privacy-aware";
	private static final String PRIVACY_AWARE_PARAMETER_DOC = "Optional parameter that controls whether only repository log \tentries are returned where the current user was the committer. This defaults to false.";

	/**
	 * Only returns log entries where the current user is the committer.
	 */
	@QueryParam(PRIVACY_AWARE_PARAMETER)
	@Parameter(description = PRIVACY_AWARE_PARAMETER_DOC)
	private boolean isPrivacyAware;

	/**
	 * Returns the repository log for all given commits. If no commits are
	 * given, all log entries are returned. This might be a lot of data since
	 * there might be a multitude of commits stored.
	 */
	@GET
	@RequiresProjectPermission(value = EProjectPermission.VIEW)
	@Operation(summary = "Get all repository log entries", description = "Returns repository log entries for given commits."
			+ COMMIT_DESCRIPTION_TEXT)
	public List<UserResolvedRepositoryLogEntry> getRepositoryLog(
			@QueryParam(value = "commit") List<UnresolvedCommitDescriptor> commits)
			throws StorageException {
		// Commits are resolved into concrete descriptors before the index is queried; an empty
		// list still reaches getResults and selects all entries.
		List<CommitDescriptor> commitDescriptors = resolveCommits(commits);
		return getResults(commitDescriptors);
	}

	/**
	 * Returns the repository log for all given commits. If no commits are
	 * given, all log entries are returned. This might be a lot of data since
	 * there might be a multitude of commits stored. Repository entries with
	 * multiple commits are split.
	 */
	@GET
	@Path("split")
	@RequiresProjectPermission(value = EProjectPermission.VIEW)
	@Operation(summary = "Get all repository log entries, with split aggregates", description = "Returns repository log entries for given commits. Aggregated entries are split into their constituents."
			+ COMMIT_DESCRIPTION_TEXT)
	public List<UserResolvedRepositoryLogEntry> getRepositoryLogWithSplitAggregates(
			@QueryParam(value = "commit") List<UnresolvedCommitDescriptor> commits)
			throws StorageException {
		List<CommitDescriptor> commitDescriptors = resolveCommits(commits);
		return getSplitResults(commitDescriptors);
	}

	/**
	 * Returns the repository log for all given commits. If no commits are
	 * given, all log entries are returned. This might be a lot of data since
	 * there might be a multitude of commits stored.
	 */
	@POST
	@RequiresProjectPermission(value = EProjectPermission.VIEW)
	@Operation(summary = "Get all repository log entries", description = "Returns all repository log entries for the commits given in the POST data."
			+ COMMIT_DESCRIPTION_TEXT)
	public List<UserResolvedRepositoryLogEntry> postRepositoryLog(
			@FormParam(value = "commit") List<UnresolvedCommitDescriptor> commits)
			throws StorageException {
		List<CommitDescriptor> commitDescriptors = resolveCommits(commits);
		return getResults(commitDescriptors);
	}

	/**
	 * Returns the repository log for all given commits. If no commits are
	 * given, all log entries are returned. This might be a lot of data since
	 * there might be a multitude of commits stored. Repository entries with
	 * multiple commits are split.
	 */
	@POST
	@Path("split")
	@RequiresProjectPermission(value = EProjectPermission.VIEW)
	@Operation(summary = "Get all repository log entries, with split aggregates", description = "Returns all repository log entries for the commits given in the POST data. Aggregated entries are split into their constituents."
			+ COMMIT_DESCRIPTION_TEXT)
	public List<UserResolvedRepositoryLogEntry> postRepositoryLogWithSplitAggregates(
			@FormParam(value = "commit") List<UnresolvedCommitDescriptor> commits)
			throws StorageException {
		List<CommitDescriptor> commitDescriptors = resolveCommits(commits);
		return getSplitResults(commitDescriptors);
	}

	/** Opens the repository log index of the project. */
	protected RepositoryLogIndex getIndex() throws StorageException {
		// Opened again on every call rather than cached in a field, so each request sees the index
		// as it is at that moment.
		return openProjectIndex(RepositoryLogIndex.class, null);
	}

	/** Checks whether any commits are given and calls the index accordingly. */
	private List<UserResolvedRepositoryLogEntry> getResults(
			List<CommitDescriptor> commits) throws StorageException {
		// The entries are already null-free and, if requested, privacy filtered here; this step
		// only resolves users.
		List<RepositoryLogEntryAggregate> result = getPrivacyAwareResult(commits);
		UserAliasLookup userAliasLookup = UserAliasLookup
				.createInstance(getGlobalStorageSystem());
		// Copied into a new ArrayList so the caller gets a list of its own to hold and change.
		return new ArrayList<>(UserResolveUtils
				.resolveRepositoryLogEntryAggregatesAsAggregatedEntries(result,
						userAliasLookup));
	}

	/** Like {@link #getResults(List)} but splits entries correspondingly. */
	private List<UserResolvedRepositoryLogEntry> getSplitResults(
			List<CommitDescriptor> commits) throws StorageException {
		// Same source entries as getResults; only the user resolution step differs, splitting
		// aggregates into separate entries.
		List<RepositoryLogEntryAggregate> result = getPrivacyAwareResult(commits);
		UserAliasLookup userAliasLookup = UserAliasLookup
				.createInstance(getGlobalStorageSystem());
		return new ArrayList<>(UserResolveUtils
				.resolveRepositoryLogEntryAggregatesAsSeparateEntries(result,
						userAliasLookup));
	}

	/** Obtains the requested entries. */
	private List<RepositoryLogEntryAggregate> getPrivacyAwareResult(
			List<CommitDescriptor> commits) throws StorageException {

		List<RepositoryLogEntryAggregate> result;
		// An empty commit list means no filter: the whole timestamp range from 1 up to
		// Long.MAX_VALUE is requested, which can be large.
		if (commits.isEmpty()) {
			result = getIndex().getEntries(1L, Long.MAX_VALUE);
		} else {
			result = getIndex().getEntries(commits);
		}
		// Nulls are dropped before privacy filtering and user resolution, so neither step has to
		// handle them. removeIf needs the index to return a mutable list.
		result.removeIf(Objects::isNull);
		// Filtering happens after null removal and works on the already fetched entries, so the
		// full set is still read from the index first. It builds its own alias lookup, separate
		// from the one used later for user resolution.
		if (isPrivacyAware) {
			result = RepositoryLogFileUtils.applyDataPrivacyFilterToLog(result,
					getGlobalStorageSystem(), getPermissions(), getUser(),
					UserAliasLookup.createInstance(getGlobalStorageSystem()));
		}

		return result;
	}

}
