package com.melnevo.index.user;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.LastChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Project index storing per user the names of the branches of the project the user viewed most recently, the most
 * recent one first. Kept on re-analysis and never rolled back. Its last change timestamp lets cached answers
 * follow new views.
 */
@Index(name = UserRecentlyViewedBranchesIndex.INDEX_NAME, options = { EStorageOption.BACKUP,
		EStorageOption.NO_ROLLBACK }, valueClasses = ArrayList.class)
public class UserRecentlyViewedBranchesIndex extends LastChangeTrackingValueIndexBase<ArrayList<String>>
		implements IProjectIndex {

	/** The index name. */
	public static final String INDEX_NAME = "user-recently-viewed-branches";

	/**
	 * The number of branches kept per user. More than the services show, since deleted branches are only filtered
	 * out when reading.
	 */
	private static final int MAX_STORED_BRANCHES = 20;

	/** Constructor. */
	public UserRecentlyViewedBranchesIndex(IStore store) {
		super(store);
	}

	/** Registers that the given user viewed the given branch now. */
	public void registerBranchViewed(String username, String branchName) throws StorageException {
		ArrayList<String> branchNames = getStoredBranchNames(username);
		branchNames.remove(branchName);
		branchNames.add(0, branchName);
		while (branchNames.size() > MAX_STORED_BRANCHES) {
			branchNames.remove(branchNames.size() - 1);
		}
		setValue(username, branchNames);
	}

	/** Returns the names of the branches recently viewed by the user, the most recent one first. */
	public List<String> getRecentBranches(String username) throws StorageException {
		return getStoredBranchNames(username);
	}

	private ArrayList<String> getStoredBranchNames(String username) throws StorageException {
		ArrayList<String> branchNames = getValue(username);
		if (branchNames == null) {
			return new ArrayList<>();
		}
		return branchNames;
	}
}
