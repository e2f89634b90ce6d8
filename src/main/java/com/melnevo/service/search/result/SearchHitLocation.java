/*
 * Immutable offset and length of one query match, serialized as "offset" and "length" and read
 * back through the annotated constructor.
 */
package com.melnevo.service.search.result;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Represents a location of part of the search query in the result. */
@ExportToTypeScript
public class SearchHitLocation {

	private static final String OFFSET_PROPERTY = "offset";
	private static final String LENGTH_PROPERTY = "length";

	/**
	 * The offset's base depends on the creator: code hits use positions in the file's filtered
	 * text, while issue description hits are shifted to the description's start.
	 */
	@JsonProperty(OFFSET_PROPERTY)
	private final int offset;

	/**
	 * For code hits, this is the matched token's text length.
	 */
	@JsonProperty(LENGTH_PROPERTY)
	private final int length;

	/**
	 * Constructor.
	 */
	@JsonCreator
	public SearchHitLocation(@JsonProperty(OFFSET_PROPERTY) int offset, @JsonProperty(LENGTH_PROPERTY) int length) {
		this.length = length;
		this.offset = offset;
	}

	public int getOffset() {
		return offset;
	}

	public int getLength() {
		return length;
	}
}
