package com.melnevo.index.user;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** Global index storing per user the qualified names of the user's favorite dashboards. */
@Index(name = UserDashboardFavoritesIndex.INDEX_NAME, options = EStorageOption.BACKUP, valueClasses = HashSet.class)
public class UserDashboardFavoritesIndex extends SerializationBasedValueIndex<HashSet<String>> implements IGlobalIndex {

	/** The index name. */
	public static final String INDEX_NAME = "user-dashboard-favorites";

	/** Constructor. */
	public UserDashboardFavoritesIndex(IStore store) {
		super(store);
	}

	/** Returns the qualified names of the favorite dashboards of the given user. */
	public Set<String> getDashboardFavorites(String username) throws StorageException {
		return getStoredFavorites(username);
	}

	private HashSet<String> getStoredFavorites(String username) throws StorageException {
		HashSet<String> favorites = getValue(username);
		if (favorites == null) {
			return new HashSet<>();
		}
		return favorites;
	}

	/** Marks the given dashboard as favorite of the given user. */
	public void setDashboardFavorite(String username, String dashboardQualifiedName) throws StorageException {
		HashSet<String> favorites = getStoredFavorites(username);
		if (favorites.add(dashboardQualifiedName)) {
			setValue(username, favorites);
		}
	}

	/** Removes the given dashboard from the favorites of the given user. */
	public void unsetDashboardFavorite(String username, String dashboardQualifiedName) throws StorageException {
		HashSet<String> favorites = getStoredFavorites(username);
		if (favorites.remove(dashboardQualifiedName)) {
			setValue(username, favorites);
		}
	}

	/** Lets a favorite of the given user follow the rename of a dashboard; does nothing if it is no favorite. */
	public void renameDashboardFavorite(String username, String oldQualifiedName, String newQualifiedName)
			throws StorageException {
		HashSet<String> favorites = getStoredFavorites(username);
		if (favorites.remove(oldQualifiedName)) {
			favorites.add(newQualifiedName);
			setValue(username, favorites);
		}
	}
}
