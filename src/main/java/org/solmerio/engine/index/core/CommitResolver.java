package org.solmerio.engine.index.core;

import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfo;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Resolves a commit, which may lie between actual commits, to the stored commit whose state it
 * shows, using the {@link CommitDescriptorIndex} of the project.
 */
public class CommitResolver {

	/**
	 * Returns the latest stored commit at or before the given commit (see
	 * {@link CommitDescriptorIndex#getFirstActualCommitBeforeOrAt(CommitDescriptor, long)}) with its
	 * parents.
	 */
	public Optional<ParentedCommitDescriptor> getFirstActualCommitBeforeOrAt(CommitDescriptor commit,
			ProjectStorageSystem storageSystem) throws StorageException {
		CommitDescriptorIndex commitDescriptorIndex = storageSystem.openProjectIndex(CommitDescriptorIndex.class,
				null);
		return commitDescriptorIndex.findActualCommit(commit);
	}

	/**
	 * Resolves the commit read by the given (branched, read-only) history access option to the
	 * stored commit at or before it. If no stored commit is found (e.g. before the first analyzed
	 * commit), the commit of the option itself is returned.
	 */
	public CommitDescriptor resolveCommit(HistoryAccessOption historyAccessOption,
			Class<? extends IStorageIndex> indexClass, ProjectStorageSystem storageSystem) throws StorageException {
		CommitDescriptor requestedCommit = new CommitDescriptor(historyAccessOption.getBranchName(),
				historyAccessOption.getTimestamp());
		CommitDescriptorIndex commitDescriptorIndex = storageSystem.openProjectIndex(CommitDescriptorIndex.class,
				null);
		return commitDescriptorIndex.findActualCommit(requestedCommit).<CommitDescriptor>map(CommitDescriptor::new)
				.orElse(requestedCommit);
	}

	/** Resolves the commit for an index with a dynamic name, see {@link #resolveCommit(HistoryAccessOption, Class, ProjectStorageSystem)}. */
	public CommitDescriptor resolveCommit(HistoryAccessOption historyAccessOption,
			Class<? extends IStorageIndex> indexClass, String indexName, ProjectStorageSystem storageSystem)
			throws StorageException {
		return resolveCommit(historyAccessOption, indexClass, storageSystem);
	}

	/**
	 * Resolves the commit to the stored commit at or before it. Commits the commit index does not
	 * know (e.g. on branches only written by uploads) are resolved with the newest commit of the given
	 * branching layer at or before the commit. Empty for a null commit or if neither knows one.
	 */
	public Optional<CommitDescriptor> resolveCommit(CommitDescriptor commit, IBranchingLayer branchingLayer,
			ProjectStorageSystem storageSystem) throws StorageException {
		if (commit == null) {
			return Optional.empty();
		}
		Optional<ParentedCommitDescriptor> actualCommit = getFirstActualCommitBeforeOrAt(commit, storageSystem);
		if (actualCommit.isPresent()) {
			return Optional.of(new CommitDescriptor(actualCommit.get()));
		}
		BranchCommitInfo commitInfo = branchingLayer.getNewestCommitBeforeOrAt(commit.getBranchName(),
				commit.getTimestamp());
		if (commitInfo == null) {
			return Optional.empty();
		}
		return Optional.of(new CommitDescriptor(commitInfo.getBranchName(), commitInfo.getTimestamp()));
	}
}
