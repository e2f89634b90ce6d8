package com.melnevo.index.event_announcement;

import java.util.List;
import java.util.UUID;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** Global index of the event announcements, keyed by event ID. */
@Index(name = EventAnnouncementIndex.INDEX_NAME, options = EStorageOption.BACKUP, valueClasses = EventAnnouncement.class)
public class EventAnnouncementIndex extends SerializationBasedValueIndex<EventAnnouncement> implements IGlobalIndex {

	/** The index name. */
	public static final String INDEX_NAME = "event-announcements";

	/** Constructor. */
	public EventAnnouncementIndex(IStore store) {
		super(store);
	}

	/** Returns all stored event announcements. */
	public List<EventAnnouncement> getEventAnnouncements() throws StorageException {
		return getAllEntries().extractSecondList();
	}

	/** Returns an event ID that no stored event uses. */
	public String generateUnusedEventId() throws StorageException {
		String id = UUID.randomUUID().toString();
		while (getValue(id) != null) {
			id = UUID.randomUUID().toString();
		}
		return id;
	}

	/** Stores the given event under its ID. */
	public void storeEventAnnouncement(EventAnnouncement event) throws StorageException {
		setValue(event.eventId(), event);
	}

	/** Removes the event with the given ID. */
	public void removeEvent(String eventId) throws StorageException {
		removeValue(eventId);
	}

	/** Removes all events. */
	public void wipeIndex() throws StorageException {
		removeAllEntries();
	}
}
