package com.melnevo.service.upload.base;

import com.melnevo.index.option.ProjectOptionIndex;
import com.melnevo.index.option.ProjectOptionRegistry;
import com.melnevo.index.repository.IRevisionResolver;
import com.melnevo.index.repository.RevisionResolverFactory;
import com.melnevo.index.utils.ExternalUploadUtils;
import com.melnevo.service.external.input.RejectOldUploadsOption;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.repository.ProjectRepositoryChangeIndex;
import org.solmerio.engine.index.repository.RepositoryRevisionIndex;
import org.solmerio.engine.index.repository.base.RepositoryConnectorDescriptorBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfoBasedBranchingLayerBase;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base for services that accept external uploads. It resolves the commit an upload belongs to,
 * rejects uploads older than the project's configured maximum age, and offers helpers for rolling
 * back and replaying results newer than that commit. Subclasses supply the raw store that holds
 * the external results.
 */
public abstract class ExternalUploadServiceBase<S extends ExternalUploadServiceQueryOptions> extends ApiBase {

	/** Logger. */
	protected static final Logger LOGGER = LogManager.getLogger();

	/** Error message returned when revision could not be found. */
	public static final String REVISION_NOT_FOUND_ERROR = "Revision provided in the query parameter could not be found.";

	/**
	 * Error message returned when the upload timestamp is older than the oldest timestamp allowed for this upload.
	 */
	public static final String TIMESTAMP_TOO_OLD_ERROR = "Upload was rejected, because it refers to a timestamp too far back in time.";

	/** Name of the parameter that accepts the file to be uploaded. */
	public static final String UPLOADED_FILE_PARAMETER_NAME = "file";
	/**
	 * The parameter description for the session id parameter.
	 */
	public static final String SESSION_PARAMETER_DESCRIPTION = "If session ID is provided, the results will be "
			+ "appended to the given session instead of creating a new session. Use \"auto-create\" in place of "
			+ "session ID to create a new session, perform upload and commit session in one step.";

	/**
	 * Extract the {@link CommitDescriptor} from the request.
	 * <p>
	 * If a revision is given, it is resolved in the following order:
	 * <ol>
	 *     <li>Look up the provided revision in the RepositoryRevisionIndex.</li>
	 *     <li>
	 *         If a repository is provided, search the repository
	 *         for the commit corresponding to the given revision.
	 *     </li>
	 *     <li>
	 *         If no repository is provided, search all the available repositories for the given revision.
	 *         Upon fetching the commit, it will be saved in the RepositoryRevisionIndex for future lookups.
	 *     </li>
	 * </ol>
	 * Without a revision, the commit parameter is used, falling back to the current time.
	 * </p>
	 *
	 * @param parameters the query parameters.
	 */
	protected CommitDescriptor getUploadCommit(S parameters) throws BadRequestException, StorageException {
		String revision = parameters.getRevision();
		String repository = parameters.getRepository();
		CommitDescriptor resolvedCommit = null;

		// A revision takes precedence over the "t" commit parameter. If a revision is given but
		// cannot be resolved, the request fails with 404 and never falls back to the timestamp.
		if (revision != null) {
			resolvedCommit = resolveRevisionToCommit(revision, repository);

			if (resolvedCommit == null) {
				String message;

				if (StringUtils.isEmpty(repository)) {
					message = "Revision " + revision
							+ " not found in Melnevo and neither in any of the available VCS repositories.";
				} else {
					message = "Revision " + revision
							+ " not found in Melnevo and also in VCS repository identified in Melnevo as: " + repository;
				}
				LOGGER.warn(message);
				throw new NotFoundException(message);
			}
		}

		// Reached only when no revision was passed, because an unresolved revision has already
		// thrown.
		if (resolvedCommit == null) {
			resolvedCommit = resolveCommitWithFallbackTimestamp(parameters.getCommit(), System.currentTimeMillis());
		}

		// The branch check only logs, while the age check can reject. Both run for revision-based
		// and timestamp-based commits alike.
		checkBranchExists(resolvedCommit.getBranchName());

		rejectUploadIfTooOld(resolvedCommit);

		return resolvedCommit;
	}

	/**
	 * The index is consulted first, so a revision found once in a VCS repository and cached there
	 * is not fetched from the repository again.
	 */
	private @Nullable CommitDescriptor resolveRevisionToCommit(String revision, @Nullable String repository)
			throws StorageException {

		CommitDescriptor resolvedCommit = getCommitDescriptorForRevision(revision, repository);
		if (resolvedCommit == null) {

			return resolveRevisionFromRepository(revision, repository);
		}
		return resolvedCommit;
	}

	private @Nullable CommitDescriptor resolveRevisionFromRepository(String revision, @Nullable String repository)
			throws StorageException {

		logResolutionStrategy(revision, repository);

		InternalProjectId project = serviceInfo.getInternalId();
		IndexLayer indexLayer = getIndexLayer();
		ProjectConfiguration projectConfiguration = ProjectConfigurationUtils.getProjectConfiguration(project,
				indexLayer);

		for (ConnectorConfiguration connector : projectConfiguration.getConnectors()) {
			String repositoryIdentifier = connector.getIdentifier();
			// A null or empty repository means every connector is tried. Otherwise only the
			// connector whose identifier equals it is tried. Connectors are tried in configured
			// order and the first hit wins.
			if (!StringUtils.isEmpty(repository) && !repository.equals(repositoryIdentifier)) {
				continue;
			}

			CommitDescriptor resolvedCommit = resolveRevisionFromConnector(revision, project, indexLayer, connector);
			if (resolvedCommit != null) {
				// Cached under the connector's identifier, which equals the requested repository
				// whenever one was given.
				saveResolvedCommitToIndex(revision, repositoryIdentifier, resolvedCommit);
				LOGGER.info("Revision " + revision + " successfully resolved to " + resolvedCommit.toServiceCallFormat());
				return resolvedCommit;
			}
		}
		return null;
	}

	private @Nullable CommitDescriptor resolveRevisionFromConnector(String revision, InternalProjectId project, IndexLayer indexLayer, ConnectorConfiguration connectorConfiguration) throws StorageException {
		ConnectorDescriptorBase connectorDescriptor = loadConnector(project, indexLayer, connectorConfiguration);

		// Only repository connectors can resolve revisions; any other connector type yields null
		// so the search moves on.
		if (connectorDescriptor instanceof RepositoryConnectorDescriptorBase repositoryConnectorDescriptor) {
			return tryResolveCommit(revision, project, repositoryConnectorDescriptor);
		}
		return null;
	}

	/**
	 * A connector that fails to load is logged and treated as a miss, so the remaining connectors
	 * are still tried.
	 */
	private @Nullable ConnectorDescriptorBase loadConnector(InternalProjectId project, IndexLayer indexLayer,
			ConnectorConfiguration connector) throws StorageException {

		try {
			return ConnectorUtils.loadConnector(
					connector,
					new ConfigurationInitializationContext(
							Optional.of(getUser().getUsername()),
							indexLayer,
							openGlobalIndex(ExternalCredentialsIndex.class),
							ConfigurationInitializationContext.EInitializationReason.OTHER),
					project);
		} catch (ProjectConfigurationException e) {
			LOGGER.warn("Failed to load connector {} during external upload.", connector.getIdentifier());
			return null;
		}
	}

	private @Nullable CommitDescriptor tryResolveCommit(String revision,
										 InternalProjectId project,
										 RepositoryConnectorDescriptorBase connectorDescriptor) throws StorageException {
		Optional<IRevisionResolver> revisionResolver = RevisionResolverFactory.getRevisionResolver(serviceInfo, connectorDescriptor, project);
		// A connector without a revision resolver counts as a miss, not an error.
		if (revisionResolver.isEmpty()) {
			return null;
		}

		return revisionResolver.get().resolveToCommitDescriptor(revision).orElse(null);
	}

	private static void logResolutionStrategy(String revision, String repository) {
		if (StringUtils.isEmpty(repository)) {
			LOGGER.info("Revision " + revision + " not found in Melnevo. " +
					"Resolving revision from all available VCS repositories.");
		} else {
			LOGGER.info("Revision " + revision + " not found in Melnevo. " +
					"Resolving revision from VCS repository identified in Melnevo as " + repository);
		}
	}

	private void saveResolvedCommitToIndex(String revision,
										   String repositoryIdentifier,
										   CommitDescriptor commitDescriptor) throws StorageException {

		openProjectIndex(RepositoryRevisionIndex.class, null)
				.setValue(new RepositoryRevisionIndex.RevisionAndRepository(revision, repositoryIdentifier), commitDescriptor);
	}

	/**
	 * Returns null both when nothing matches and when the match is ambiguous, so the caller goes
	 * on to search the VCS repositories.
	 */
	private @Nullable CommitDescriptor getCommitDescriptorForRevision(String revision, String repository)
			throws StorageException {

		PairList<CommitDescriptor, RepositoryRevisionIndex.RevisionAndRepository> possibleRevisions = openProjectIndex(RepositoryRevisionIndex.class, null).getCommits(revision);
		int numberOfPossibleCommits = possibleRevisions.size();

		if (numberOfPossibleCommits == 0) {
			LOGGER.warn("Revision: " + revision + " not found in RepositoryRevisionIndex");
			return null;
		}
		// Only a null repository is treated as unspecified here. An empty string goes on to the
		// identifier comparison below.
		if (numberOfPossibleCommits > 1 && repository == null) {
			LOGGER.warn("Commits present in multiple repositories but no repository specified for revision '" + revision + "': "
					+ possibleRevisions);
			return null;
		}
		// A single index entry is returned without comparing its repository identifier.
		if (numberOfPossibleCommits == 1) {
			return possibleRevisions.extractFirstList().get(0);
		}
		for (Pair<CommitDescriptor, RepositoryRevisionIndex.RevisionAndRepository> possibleRevision : possibleRevisions) {
			if (possibleRevision.getSecond().getRepositoryIdentifier().equals(repository)) {
				return possibleRevision.getFirst();
			}
		}
		LOGGER.warn("Revision " + revision + " not found for repository " + repository);
		return null;

	}

	private void checkBranchExists(String branchName) throws StorageException {
		// An unknown branch is only logged as a warning, the upload is not rejected.
		ProjectRepositoryChangeIndex projectRepositoryChangeIndex = openProjectIndex(
				ProjectRepositoryChangeIndex.class, null);

		ProjectRepositoryChangeIndex.ProjectRepositoryStatus repositoryStatus = projectRepositoryChangeIndex
				.getRepositoryStatus();

		// A branch counts as known if it is the default branch or appears among the known branch
		// names.
		if (!branchName.equals(repositoryStatus.getDefaultBranchName())
				&& !repositoryStatus.getBranchNames().contains(branchName)) {
			LOGGER.warn("Branch " + branchName + " does not exist in Melnevo.");
		}
	}

	/**
	 * Uploads are checked only if the max-age option is present. Without a day limit the bound is
	 * the epoch, so only timestamps before 1970 are rejected.
	 */
	private void rejectUploadIfTooOld(CommitDescriptor commit) throws BadRequestException, StorageException {
		ProjectOptionIndex projectOptionIndex = openProjectIndex(ProjectOptionIndex.class, null);
		ProjectOptionRegistry projectOptionRegistry = ProjectOptionRegistry.getInstance();
		RejectOldUploadsOption rejectOldUploadsOption = projectOptionRegistry.getOption("<p>",
				"upload.max-age", null, RejectOldUploadsOption.class, projectOptionIndex);

		if (rejectOldUploadsOption == null) {
			return;
		}
		// Example: with a limit of 30 days the bound is now minus 2,592,000,000 ms. A commit
		// exactly on the bound is accepted, because the comparison below is strict.
		long lowestAllowedTimestamp = rejectOldUploadsOption.getMaxUploadDays().map(Duration::ofDays)
				.map(duration -> DateTimeUtils.now().minus(duration)).orElse(Instant.EPOCH).toEpochMilli();

		if (commit.getTimestamp() < lowestAllowedTimestamp) {
			throw new BadRequestException("Rejecting upload, because it refers to a timestamp too far back in time (Max allowed days: "
					+ rejectOldUploadsOption.getMaxUploadDays().map(Object::toString).orElse("n/a")
					+ "). The allowed value can be changed in the project options \"External Uploads\".");
		}
	}

	/**
	 * Obtains the commit keys for all results on the branch of the provided commit that are newer than it.
	 */
	public static List<byte[]> collectCommitKeysNewerThanCommit(BranchCommitInfoBasedBranchingLayerBase branchingLayer, CommitDescriptor commit) throws StorageException {
		// Keeps the branch's key order. Keys with exactly the upload commit's timestamp are
		// excluded, since only strictly newer ones pass.
		return CollectionUtils.filter(branchingLayer.getCommitKeysForBranch(commit.getBranchName()),
				key -> BranchCommitInfoBasedBranchingLayerBase.parseCommitKey(key).getSecond() > commit.getTimestamp());
	}

	/**
	 * Removes the entries of the rollback-list which reference the same commit as the upload. This allows to replay the
	 * modifications which have been applied during the rollback, because the write-methods do not re-apply a
	 * modification if the same one has been applied at this point in time. In other words: The write-methods consider
	 * the provided commit-key to have already been written with the provided value and thus don't modify it. This
	 * allows to put the text-nodes, method-nodes, etc. again into an appropriate state.
	 */
	public static <T> void updateRollbackedEntriesForReplay(CommitDescriptor uploadCommit,
															   List<byte[]> rollbackedCommitKeys, List<T> rollbackedValues) {
		// Both lists must be parallel and mutable. Removing the head from both keeps keys and
		// values aligned. Only the first entry is examined.
		if (firstCommitKeyIsUploadCommit(uploadCommit, rollbackedCommitKeys)) {
			rollbackedCommitKeys.remove(0);
			rollbackedValues.remove(0);
		}
	}

	/**
	 * Returns true, if the first commit-key refers to uploadCommit
	 */
	protected static boolean firstCommitKeyIsUploadCommit(CommitDescriptor uploadCommit,
														  List<byte[]> commitKeys) {
		// An empty list means there is nothing to drop.
		if (commitKeys.isEmpty()) {
			return false;
		}

		Pair<String, Long> parsedFirstCommit = BranchCommitInfoBasedBranchingLayerBase
				.parseCommitKey(commitKeys.get(0));

		// The key is rebuilt into a branch and timestamp, so equality depends on both matching the
		// upload commit.
		return new CommitDescriptor(parsedFirstCommit.getFirst(), parsedFirstCommit.getSecond()).equals(uploadCommit);
	}

	/** Adjusts the given, proposed commit based on the configured external result offset. */
	protected CommitDescriptor getCorrectedCommit(CommitDescriptor proposedCommit, boolean useCodeCommitOffset)
			throws StorageException {
		return ExternalUploadUtils.getAdjustedCommit(proposedCommit, openExternalResultBranchingLayer(),
				useCodeCommitOffset);
	}

	/**
	 * Opens the raw store in which external analysis results are saved.
	 */
	protected abstract IStore openExternalResultRawStore() throws StorageException;

	/**
	 * Returns a branching layer for the external results.
	 */
	protected BranchCommitInfoBasedBranchingLayerBase openExternalResultBranchingLayer() throws StorageException {
		// Each call opens a new raw store and wraps it in the branching layer its writers use.
		return (BranchCommitInfoBasedBranchingLayerBase) IBranchingLayer.create(openExternalResultRawStore(), null);
	}
}
