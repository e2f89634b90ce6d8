/*
 * Exposes REST endpoints under api/event-announcement that read, create, delete and hide
 * system-wide event announcements, each backed by the global EventAnnouncementIndex opened through
 * getEventAnnouncementIndex. Reading all announcements, asking for an unused ID and hiding an
 * event need no permission, while storing and deleting need the administrative-services global
 * permission. Storing normalizes the learn-more link and wipes the index before writing the new
 * event. Hiding is recorded per user in a separate preferences index and leaves the announcement
 * itself in place.
 */
package com.melnevo.service.event_announcement;

import com.google.common.base.Preconditions;
import com.melnevo.index.event_announcement.EventAnnouncement;
import com.melnevo.index.event_announcement.EventAnnouncementIndex;
import com.melnevo.index.user.UserEventAnnouncementPreferencesIndex;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;

/** REST API for system wide event announcements. */
@Path("api/event-announcement")
public class EventAnnouncementService extends ApiBase {

	/** Returns all event announcements. */
	@GET
	@Path("events")
	@Operation(summary = "Get all events", description = "Returns the list of all available event announcements.", tags = {
			"Event Announcement"
	})
	@RequiresNoPermission
	public List<EventAnnouncement> getAllEvents() throws StorageException {
		return getEventAnnouncementIndex().getEventAnnouncements();
	}

	/** @return an ID for a new event */
	@GET
	@Path("unused-id")
	@Operation(summary = "Get unused ID", description = "Returns a valid event ID that is unused so far.", tags = {
			"Event Announcement"
	})
	@RequiresNoPermission
	public String getUnusedId() throws StorageException {
		return getEventAnnouncementIndex().generateUnusedEventId();
	}

	/** Stores the given event announcement. */
	@PUT
	@Path("events/{eventId}")
	@Operation(summary = "Store event announcement", description = "Stores the given event announcement.", tags = {
			"Event Announcement"
	})
	@RequiresGlobalPermission(value = EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void storeEventAnnouncement(@PathParam("eventId") String eventId, EventAnnouncement event)
			throws BadRequestException, SolmeRioException {
		// The ID in the path must equal the ID in the body; a mismatch throws
		// IllegalArgumentException before anything is changed.
		Preconditions.checkArgument(eventId.equals(event.eventId()), "Event IDs do not match");
		if (!event.learnMoreUrl().contains("://")) {
			// ensure an URL is absolute
			event = new EventAnnouncement(event.eventId(), event.startIsoDateTime(), event.endIsoDateTime(),
					event.timezone(), event.headline(), event.description(), "http://" + event.learnMoreUrl());
		}

		EventAnnouncementIndex eventPromotionIndex = getEventAnnouncementIndex();
		// The wipe runs only after the checks above, so a rejected request leaves the existing
		// announcements in place; the event is then stored into the wiped index.
		eventPromotionIndex.wipeIndex();
		eventPromotionIndex.storeEventAnnouncement(event);
	}

	/** Deletes an event announcement to not display this to users anymore. */
	@DELETE
	@Path("delete/{eventId}")
	@RequiresGlobalPermission(value = EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Delete event announcement", description = "Deletes the given announcement so it wil not be displayed to anyone anymore.", tags = {
			"Event Announcement"
	})
	public void deleteEventAnnouncement(@PathParam("eventId") String eventId) throws StorageException {
		EventAnnouncementIndex eventAnnouncementIndex = getEventAnnouncementIndex();
		// Removal is keyed by ID only; no check is made here that the event exists.
		eventAnnouncementIndex.removeEvent(eventId);
	}

	/** User requests to hide an event. */
	@POST
	@Path("hide")
	@Operation(summary = "Hide event announcement", description = "Hides the event announcement with the given ID for the logged-in user. The event will no longer be advertised to the user.", tags = {
			"Event Announcement"
	})
	@RequiresNoPermission
	public void hideEvent(String eventId) throws BadRequestException, SolmeRioException {
		// The hide is stored under the current user's username, so other users are not affected by
		// it.
		openGlobalIndex(UserEventAnnouncementPreferencesIndex.class).hideEventForUser(getUser().getUsername(), eventId);
	}

	/**
	 * Each call opens the global index anew; callers that need it twice keep the returned instance
	 * in a local variable.
	 */
	private EventAnnouncementIndex getEventAnnouncementIndex() throws StorageException {
		return openGlobalIndex(EventAnnouncementIndex.class);
	}

}
