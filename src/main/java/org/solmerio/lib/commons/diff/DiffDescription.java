package org.solmerio.lib.commons.diff;

import java.util.List;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The result of comparing two texts (left and right). The changes are given as flat lists of alternating start and end
 * positions (both inclusive): lines are 1-based, character offsets 0-based.
 */
@ExportToTypeScript
public class DiffDescription {

	/** The name of the diff, which describes how the texts were compared. */
	@JsonProperty("name")
	private final String name;

	/** The changed lines of the left text. */
	@JsonProperty("leftChangeLines")
	private final List<Integer> leftChangeLines;

	/** The changed lines of the right text. */
	@JsonProperty("rightChangeLines")
	private final List<Integer> rightChangeLines;

	/** The changed character regions of the left text. */
	@JsonProperty("leftChangeRegions")
	private final List<Integer> leftChangeRegions;

	/** The changed character regions of the right text. */
	@JsonProperty("rightChangeRegions")
	private final List<Integer> rightChangeRegions;

	/** Constructor. */
	@JsonCreator
	public DiffDescription(@JsonProperty("name") String name,
			@JsonProperty("leftChangeLines") List<Integer> leftChangeLines,
			@JsonProperty("rightChangeLines") List<Integer> rightChangeLines,
			@JsonProperty("leftChangeRegions") List<Integer> leftChangeRegions,
			@JsonProperty("rightChangeRegions") List<Integer> rightChangeRegions) {
		this.name = name;
		this.leftChangeLines = leftChangeLines;
		this.rightChangeLines = rightChangeLines;
		this.leftChangeRegions = leftChangeRegions;
		this.rightChangeRegions = rightChangeRegions;
	}

	@Override
	public String toString() {
		return name + ": left lines " + leftChangeLines + ", right lines " + rightChangeLines;
	}
}
