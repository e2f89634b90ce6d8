package com.melnevo.index.user;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Global index storing per user the IDs of the projects the user viewed most recently, the most
 * recent one first.
 */
@Index(name = UserRecentlyViewedProjectsIndex.INDEX_NAME, options = EStorageOption.BACKUP, valueClasses = ArrayList.class)
public class UserRecentlyViewedProjectsIndex extends SerializationBasedValueIndex<ArrayList<String>>
		implements IGlobalIndex {

	/** The index name. */
	public static final String INDEX_NAME = "user-recently-viewed-projects";

	/** The number of projects kept per user. */
	private static final int MAX_STORED_PROJECTS = 20;

	/** Constructor. */
	public UserRecentlyViewedProjectsIndex(IStore store) {
		super(store);
	}

	/** Registers that the given user viewed the given project now. */
	public void registerProjectViewed(String username, PublicProjectId projectId) throws StorageException {
		ArrayList<String> projectIds = getStoredProjectIds(username);
		projectIds.remove(projectId.toString());
		projectIds.add(0, projectId.toString());
		while (projectIds.size() > MAX_STORED_PROJECTS) {
			projectIds.remove(projectIds.size() - 1);
		}
		setValue(username, projectIds);
	}

	/** Returns the IDs of the projects recently viewed by the user, the most recent one first. */
	public List<PublicProjectId> getRecentProjectIds(String username) throws StorageException {
		return CollectionUtils.map(getStoredProjectIds(username), PublicProjectId::new);
	}

	private ArrayList<String> getStoredProjectIds(String username) throws StorageException {
		ArrayList<String> projectIds = getValue(username);
		if (projectIds == null) {
			return new ArrayList<>();
		}
		return projectIds;
	}
}
