/*
 * Immutable carrier, serialized to and from JSON under the keys "previous" and "next", for the
 * optional identifiers of an item's previous and next sibling; either field may be null.
 */
package com.melnevo.service.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Previous and next siblings. */
@ExportToTypeScript
public class PreviousNextSiblings {

	/** The previous sibling. */
	@JsonProperty("previous")
	public final @Nullable String previous;

	/** The next sibling. */
	@JsonProperty("next")
	public final @Nullable String next;

	/**
	 * Jackson uses this constructor when deserializing, binding each JSON key to the parameter of
	 * the same name; a missing key leaves that field null.
	 */
	@JsonCreator
	public PreviousNextSiblings(@JsonProperty("previous") @Nullable String previous, @JsonProperty("next") @Nullable String next) {
		this.previous = previous;
		this.next = next;
	}

}
