package com.melnevo.index.event_announcement;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * An event announced to all users of the instance (e.g. a webinar), shown between the start and end date.
 *
 * @param eventId          unique ID of the event
 * @param startIsoDateTime start of the announcement as ISO local date-time
 * @param endIsoDateTime   end of the announcement as ISO local date-time
 * @param timezone         the time zone the dates are given in
 * @param headline         short headline
 * @param description      longer description
 * @param learnMoreUrl     absolute URL with more information
 */
@ExportToTypeScript
public record EventAnnouncement(@JsonProperty("eventId") String eventId,
		@JsonProperty("startIsoDateTime") String startIsoDateTime,
		@JsonProperty("endIsoDateTime") String endIsoDateTime, @JsonProperty("timezone") String timezone,
		@JsonProperty("headline") String headline, @JsonProperty("description") String description,
		@JsonProperty("learnMoreUrl") String learnMoreUrl) implements Serializable {

	/** Constructor. */
	@JsonCreator
	public EventAnnouncement {
		// Canonical constructor, annotated for Jackson.
	}
}
