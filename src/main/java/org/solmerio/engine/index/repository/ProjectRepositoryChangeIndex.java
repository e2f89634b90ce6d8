package org.solmerio.engine.index.repository;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * An index that holds an entry for every changed file in commits built by all
 * repositories of a project. Additionally, this index stores information about
 * the connected repositories (especially their default branches).
 */
@Index(name = ProjectRepositoryChangeIndex.INDEX_NAME, options = EStorageOption.COMMIT_ISOLATED, valueClasses = {
		RepositoryChangeEntry.class, ProjectRepositoryChangeIndex.ProjectRepositoryStatus.class })
public class ProjectRepositoryChangeIndex extends RepositoryChangeIndexBase implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "project-repositorychanges";

	/** Key for the {@link ProjectRepositoryStatus}. */
	private static final String RETRIEVAL_STATUS_KEY = "retrieval-status";

	/**
	 * Prefix for storing copies of the live branch names of each source
	 * repository, keyed by connection identifier.
	 */
	private static final String LIVE_BRANCHES_KEY_PREFIX = "live-branches:";

	/** Constructor. */
	public ProjectRepositoryChangeIndex(IStore store) {
		super(store);
	}

	/** Returns the {@link ProjectRepositoryStatus}. */
	public ProjectRepositoryStatus getRepositoryStatus() throws StorageException {
		// When nothing is stored, an empty status is returned but not persisted.
		ProjectRepositoryStatus repositoryStatus = (ProjectRepositoryStatus) StorageUtils
				.deserialize(store.getWithString(RETRIEVAL_STATUS_KEY));

		if (repositoryStatus == null) {
			return new ProjectRepositoryStatus();
		}
		return repositoryStatus;
	}

	/**
	 * Merges the given {@link CommitTree} into the {@link ProjectRepositoryStatus}.
	 */
	public void mergeCommitTree(CommitTree commitTree, String connectionIdentifier)
			throws StorageException {
		// The lock keeps the read, merge and write of the single status entry together. Without
		// it, concurrent merges from different connections could overwrite each other's branch
		// names.
		Lock lock = store.obtainLock("merge-commit-tree");
		lock.lock();
		try {
			ProjectRepositoryStatus repositoryStatus = (ProjectRepositoryStatus) StorageUtils
					.deserialize(store.getWithString(RETRIEVAL_STATUS_KEY));

			if (repositoryStatus == null) {
				// The default branch comes only from the first commit tree ever merged. Later
				// trees cannot change it.
				repositoryStatus = new ProjectRepositoryStatus(commitTree);
			} else {
				repositoryStatus.mergeIn(commitTree);
			}
			// Live branches are replaced on every merge, whereas known branch names only ever
			// grow.
			repositoryStatus.setLiveBranchNames(updateAndDetermineLiveBranches(commitTree, connectionIdentifier));

			store.putWithString(RETRIEVAL_STATUS_KEY, StorageUtils.serialize(repositoryStatus));
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Stores the live branches of the given commit tree for the connection and
	 * returns the union of the live branches of all connections.
	 */
	private Set<String> updateAndDetermineLiveBranches(CommitTree commitTree, String connectionIdentifier)
			throws StorageException {
		// Overwrites this connection's previous list. A branch dropped here stays live only if
		// another connection still lists it.
		store.putWithString(LIVE_BRANCHES_KEY_PREFIX + connectionIdentifier,
				StorageUtils.serialize(new ArrayList<>(CollectionUtils.sort(commitTree.getLiveBranchNames()))));
		Set<String> liveBranches = new HashSet<>();
		ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {
			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				liveBranches.addAll(StorageUtils.deserializeStringList(value));
			}
		};
		// The scan also picks up the entry written just above. Exceptions from the callback are
		// collected during the scan and rethrown afterwards.
		store.scan(LIVE_BRANCHES_KEY_PREFIX, callback);
		callback.throwCaughtException();
		return liveBranches;
	}

	/**
	 * High-level information about the state of the project, i.e. all contained
	 * repositories.
	 */
	@IndexValueClass
	public static class ProjectRepositoryStatus implements Serializable {

		/** Serialization version. */
		private static final long serialVersionUID = 1L;

		/** The name of the default branch. Can be null. */
		private final String defaultBranchName;

		/**
		 * Set of names of all branches known to any repository. Note that a branch of
		 * this set could be known in one repository without having any data for this
		 * branch in another, i.e. this value denotes the union of all branches of all
		 * repositories.
		 */
		private final Set<String> branchNames = new HashSet<>();

		/**
		 * The names of all branches that are live (i.e. currently part of the commit
		 * tree in some repository of this {@link ProjectRepositoryStatus}).
		 */
		private Set<String> liveBranchNames = new HashSet<>();

		/** Creates an empty status without default branch. */
		public ProjectRepositoryStatus() {
			defaultBranchName = null;
		}

		/** Creates a status from the given {@link CommitTree}. */
		public ProjectRepositoryStatus(CommitTree commitTree) {
			defaultBranchName = commitTree.getDefaultBranchName();
			mergeIn(commitTree);
		}

		/** Adds the known branch names of the given {@link CommitTree}. */
		public void mergeIn(CommitTree commitTree) {
			// Branch names are only added and never removed, so deleted branches stay known.
			branchNames.addAll(commitTree.getKnownBranchNames());
		}

		public String getDefaultBranchName() {
			return defaultBranchName;
		}

		public Set<String> getBranchNames() {
			// Returns the internal set itself, so callers can modify the status directly.
			return branchNames;
		}

		public Set<String> getLiveBranchNames() {
			return liveBranchNames;
		}

		private void setLiveBranchNames(Set<String> liveBranchNames) {
			this.liveBranchNames = liveBranchNames;
		}

		/** Returns all known branch names that are not precommit branches. */
		public Set<String> getNonPrecommitBranchNames() {
			return CollectionUtils.filterToSet(branchNames, name -> !PreCommitUtils.isPrecommitBranch(name));
		}
	}
}
