package com.melnevo.index.repository.git;

import java.util.Map;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ProjectIndexWithDynamicNameBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * The head commit of each analyzed branch of a Git repository as last read into the commit tree (branch name,
 * commit name). The store is branched: each reading writes the heads at its time on the default branch.
 */
@Index(name = "(dynamic)", options = EStorageOption.BRANCHED, valueClasses = String.class)
public class GitBranchPointerIndex extends ProjectIndexWithDynamicNameBase {

	/** Name under which the connectors access the index (renamed per repository). */
	public static final String INDEX_NAME = "git-branch-pointers";

	/** Constructor. */
	public GitBranchPointerIndex(IStore store) {
		super(store);
	}

	/** Returns the name of the index of the repository with the identifier. */
	public static String createIndexName(String repositoryIdentifier) {
		return repositoryIdentifier + "-" + INDEX_NAME;
	}

	/** Returns the head commits by branch name. */
	public Map<String, String> getBranchHeads() throws StorageException {
		return GitRepositoryInfoIndex.readStrings(store);
	}

	/** Replaces the stored heads. */
	public void setBranchHeads(Map<String, String> headsByBranchName) throws StorageException {
		StorageUtils.clearStore(store);
		GitRepositoryInfoIndex.writeStrings(store, headsByBranchName);
	}
}
