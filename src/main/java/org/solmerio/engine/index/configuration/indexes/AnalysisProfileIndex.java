package org.solmerio.engine.index.configuration.indexes;

import java.util.List;

import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.LastChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * An index that holds {@link AnalysisProfile}s, keyed by their names.
 */
@Index(name = AnalysisProfileIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BACKUP})
public class AnalysisProfileIndex extends LastChangeTrackingValueIndexBase<AnalysisProfile> implements IGlobalIndex {

	/** The index name. */
	public static final String INDEX_NAME = "analysis-profiles";

	/** Constructor. */
	public AnalysisProfileIndex(IStore store) {
		super(store);
	}

	/** Retrieves a profile. */
	public AnalysisProfile getProfile(String name) throws StorageException {
		return getValue(name);
	}

	/** Retrieves profiles by names. */
	public List<AnalysisProfile> getProfiles(List<String> names, boolean forceExistence) throws StorageException {
		return getValues(names, forceExistence);
	}

	/** Retrieves all profiles. */
	public List<AnalysisProfile> getAllProfiles() throws StorageException {
		// Only the stored values are returned; the names they are keyed under are dropped.
		return getAllEntries().getSecondList();
	}

	// Stores the profile under its own name as the key, so the name passed to getProfile must
	// match getName() here.
	public void setProfile(AnalysisProfile analysisProfile) throws StorageException {
		setValue(analysisProfile.getName(), analysisProfile);
	}

	/**
	 * This will do the deletion of an analysis profile. It is important to note that
	 * all the analyses referencing this profile need to be deleted before calling
	 * it.
	 */
	public void deleteAfterHistoryHasBeenDeleted(String analysisProfileName) throws StorageException {
		// Removes only the profile entry itself. Nothing here checks for or deletes analyses that
		// still reference it.
		removeValue(analysisProfileName);
	}
}
