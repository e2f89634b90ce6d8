package com.melnevo.index.user;

import java.util.HashSet;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** Global index storing per user the IDs of the event announcements the user chose to hide. */
@Index(name = UserEventAnnouncementPreferencesIndex.INDEX_NAME, options = EStorageOption.BACKUP, valueClasses = HashSet.class)
public class UserEventAnnouncementPreferencesIndex extends SerializationBasedValueIndex<HashSet<String>>
		implements IGlobalIndex {

	/** The index name. */
	public static final String INDEX_NAME = "user-event-announcement-preferences";

	/** Constructor. */
	public UserEventAnnouncementPreferencesIndex(IStore store) {
		super(store);
	}

	/** Hides the event with the given ID for the given user. */
	public void hideEventForUser(String username, String eventId) throws StorageException {
		HashSet<String> hiddenEvents = getValue(username);
		if (hiddenEvents == null) {
			hiddenEvents = new HashSet<>();
		}
		hiddenEvents.add(eventId);
		setValue(username, hiddenEvents);
	}
}
