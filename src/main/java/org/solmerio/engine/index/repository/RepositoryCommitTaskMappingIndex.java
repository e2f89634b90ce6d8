package org.solmerio.engine.index.repository;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * This index maps repository commits to other entities such as tasks. It is indexed by
 * the entity, therefore it can be used to determine which commits correspond to a given task.
 */
@Index(name = "repository-commit-by-task", options = EStorageOption.NO_ROLLBACK, valueClasses = String.class)
public class RepositoryCommitTaskMappingIndex extends RepositoryCommitMappingIndexBase implements IProjectIndex {


	/** Name of this index. */
	public static final String INDEX_NAME = "repository-commit-by-task";

	/** Constructor. */
	public RepositoryCommitTaskMappingIndex(IStore store) {
		super(store);
	}

	/** Returns the commits for the given task. */
	public List<CommitDescriptor> getCommitsForTask(String task) throws StorageException {
		// A null result from the base lookup becomes an empty list, so callers never receive null.
		return Optional.ofNullable(getCommitsForId(task)).orElse(CollectionUtils.emptyList());
	}

	/** Returns all task ids for the given commit */
	public List<String> getTasksForCommit(CommitDescriptor commit) throws StorageException {
		// Same null-to-empty rule as getCommitsForTask.
		return Optional.ofNullable(getIdsForCommit(commit)).orElse(CollectionUtils.emptyList());
	}

	/** Returns all task ids for the given commits. */
	public List<List<String>> getTasksForCommits(List<CommitDescriptor> commits) throws StorageException {
		// When the base returns null, the outer list is empty rather than holding one empty list
		// per commit. Callers cannot rely on the result size matching the input size.
		return Optional.ofNullable(getIdsForCommits(commits)).orElse(CollectionUtils.emptyList());
	}

	/** {@inheritDoc} */
	@Override
	public void addValues(SetMap<CommitDescriptor, String> commitsToIds) throws StorageException {
		// Only delegates to the base implementation without adding behaviour.
		super.addValues(commitsToIds);
	}

}
