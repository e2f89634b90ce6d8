package org.solmerio.engine.commons.findings.location;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A location given as a region of text in an element. Offsets are 0-based (start inclusive, end exclusive), lines
 * 1-based and inclusive. "Raw" refers to the text as stored, before any filtering or pretty printing. A location
 * known only by its lines has the offsets -1.
 */
public class TextRegionLocation extends ElementLocation {

	private static final long serialVersionUID = 1L;

	/** The offset where the region starts. */
	@JsonProperty("rawStartOffset")
	private final int rawStartOffset;

	/** The offset where the region ends. */
	@JsonProperty("rawEndOffset")
	private final int rawEndOffset;

	/** The line where the region starts. */
	@JsonProperty("rawStartLine")
	private final int rawStartLine;

	/** The line where the region ends. */
	@JsonProperty("rawEndLine")
	private final int rawEndLine;

	/** Constructor. */
	@JsonCreator
	public TextRegionLocation(@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
			@JsonProperty("rawStartOffset") int rawStartOffset, @JsonProperty("rawEndOffset") int rawEndOffset,
			@JsonProperty("rawStartLine") int rawStartLine, @JsonProperty("rawEndLine") int rawEndLine) {
		super(uniformPath);
		this.rawStartOffset = rawStartOffset;
		this.rawEndOffset = rawEndOffset;
		this.rawStartLine = rawStartLine;
		this.rawEndLine = rawEndLine;
	}

	/** Returns the offset where the region starts, or -1 if only the lines are known. */
	public int getRawStartOffset() {
		return rawStartOffset;
	}

	/** Returns the offset where the region ends, or -1 if only the lines are known. */
	public int getRawEndOffset() {
		return rawEndOffset;
	}

	/** Returns the (1-based) line where the region starts. */
	public int getRawStartLine() {
		return rawStartLine;
	}

	/** Returns the (1-based) line where the region ends. */
	public int getRawEndLine() {
		return rawEndLine;
	}

	@Override
	public String toLocationString() {
		if (rawStartLine == rawEndLine) {
			return getUniformPath() + ":" + rawStartLine;
		}
		return getUniformPath() + ":" + rawStartLine + "-" + rawEndLine;
	}

	@Override
	public boolean equals(Object other) {
		if (!super.equals(other)) {
			return false;
		}
		TextRegionLocation location = (TextRegionLocation) other;
		return rawStartOffset == location.rawStartOffset && rawEndOffset == location.rawEndOffset;
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + rawStartOffset;
	}
}
