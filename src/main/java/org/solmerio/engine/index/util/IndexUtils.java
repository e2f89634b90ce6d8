package org.solmerio.engine.index.util;

import java.util.LinkedHashMap;
import java.util.Map;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.PairList;

/** Helpers to open frequently used indexes and to convert commits to history access options. */
public class IndexUtils {

	/** Name of the token element index holding the content. */
	private static final String TOKEN_ELEMENT_INDEX_NAME = "content";

	/** Suffix of the keys of detailed commit trees in {@link #listCommitTrees(ProjectStorageSystem, boolean)}. */
	private static final String DETAILED_TREE_SUFFIX = " / detailed";

	/**
	 * Returns the option that reads at the given commit: the head of its branch for a head commit,
	 * else the branch at its timestamp; unbranched for commits without branch and the head of
	 * unbranched stores for null.
	 */
	public static HistoryAccessOption createReadHistoryAccessOption(CommitDescriptor commit) {
		if (commit == null) {
			return HistoryAccessOption.readHeadUnbranched();
		}
		if (commit.isHeadCommit()) {
			return HistoryAccessOption.readHead(commit.getBranchName());
		}
		return HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp());
	}

	/** Opens the server option index of the given global storage system. */
	public static ServerOptionIndex openServerOptionIndex(GlobalStorageSystem globalStorageSystem)
			throws StorageException {
		return globalStorageSystem.openGlobalIndex(ServerOptionIndex.class);
	}

	/** Opens the repository log file index of the project (it keeps commits apart itself). */
	public static RepositoryLogFileIndex openRepositoryLogFileIndex(ProjectStorageSystem projectStorageSystem)
			throws StorageException {
		return projectStorageSystem.openProjectIndex(RepositoryLogFileIndex.class, null);
	}

	/** Opens the token element index of the project's content at the given option. */
	public static TokenElementIndex openTokenElementIndex(ProjectStorageSystem projectStorageSystem,
			HistoryAccessOption historyAccessOption) throws StorageException {
		return projectStorageSystem.openProjectIndex(TokenElementIndex.class, TOKEN_ELEMENT_INDEX_NAME,
				historyAccessOption);
	}

	/** Returns the commit trees of all repositories of the project by the names of their stores. */
	public static PairList<String, CommitTree> listCommitTrees(ProjectStorageSystem projectStorageSystem)
			throws StorageException {
		return new PairList<>(listCommitTrees(projectStorageSystem, false));
	}

	/**
	 * Returns the commit trees of all repositories of the project by the names of their stores. With
	 * <code>includeDetailed</code>, the detailed trees are added under the store name followed by
	 * {@value #DETAILED_TREE_SUFFIX}.
	 */
	public static Map<String, CommitTree> listCommitTrees(ProjectStorageSystem projectStorageSystem,
			boolean includeDetailed) throws StorageException {
		Map<String, CommitTree> commitTrees = new LinkedHashMap<>();
		for (String storeName : projectStorageSystem.getSchema().getEntryNames()) {
			SchemaEntry entry = projectStorageSystem.getSchema().getEntry(storeName);
			if (!CommitTreeIndex.class.getName().equals(entry.getIndexClass())) {
				continue;
			}
			CommitTreeIndex commitTreeIndex = projectStorageSystem.openProjectIndex(CommitTreeIndex.class, storeName,
					null);
			commitTrees.put(storeName, commitTreeIndex.loadTree());
			if (includeDetailed) {
				commitTrees.put(storeName + DETAILED_TREE_SUFFIX, commitTreeIndex.loadDetailedTree());
			}
		}
		return commitTrees;
	}
}
