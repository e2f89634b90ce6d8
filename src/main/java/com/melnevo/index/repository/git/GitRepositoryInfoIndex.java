package com.melnevo.index.repository.git;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ProjectIndexWithDynamicNameBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The branch label of each commit of a Git repository that is part of its commit tree (see
 * {@link com.melnevo.index.repository.git.labeling.PathBuildingBranchLabeler}), by commit name. One index per
 * repository of a project.
 */
@Index(name = "(dynamic)", options = EStorageOption.NO_ROLLBACK, valueClasses = String.class)
public class GitRepositoryInfoIndex extends ProjectIndexWithDynamicNameBase {

	/** Name under which the connectors access the index (renamed per repository). */
	public static final String INDEX_NAME = "git-info";

	/** Constructor. */
	public GitRepositoryInfoIndex(IStore store) {
		super(store);
	}

	/** Returns the name of the index of the repository with the identifier. */
	public static String createIndexName(String repositoryIdentifier) {
		return repositoryIdentifier + "-" + INDEX_NAME;
	}

	/** Returns the branch names by commit name. */
	public Map<String, String> getBranchNamesByCommitName() throws StorageException {
		return readStrings(store);
	}

	/** Stores the branch names by commit name. */
	public void addBranchNames(Map<String, String> branchNamesByCommitName) throws StorageException {
		writeStrings(store, branchNamesByCommitName);
	}

	/** Returns the string values of the store by their keys. */
	static Map<String, String> readStrings(ConvenientStore store) throws StorageException {
		Map<String, String> result = new HashMap<>();
		PairList<String, byte[]> entries = StorageUtils.listStringKeysAndValues(store);
		for (int i = 0; i < entries.size(); i++) {
			result.put(entries.getFirst(i), StringUtils.bytesToString(entries.getSecond(i)));
		}
		return result;
	}

	/** Writes the string values into the store under their keys. */
	static void writeStrings(ConvenientStore store, Map<String, String> values) throws StorageException {
		PairList<String, byte[]> entries = new PairList<>();
		values.forEach((commit, branch) -> entries.add(commit, StringUtils.stringToBytes(branch)));
		store.putWithStrings(entries);
	}
}
