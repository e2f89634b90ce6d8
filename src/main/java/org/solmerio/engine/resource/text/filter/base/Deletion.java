package org.solmerio.engine.resource.text.filter.base;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A range of a text that is filtered out. The range is half-open: it starts at {@link #getStartOffset()} (inclusive)
 * and ends at {@link #getEndOffset()} (exclusive).
 */
@JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public class Deletion implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The start offset (inclusive). */
	@JsonProperty("startOffset")
	private final int startOffset;

	/** The end offset (exclusive). */
	@JsonProperty("endOffset")
	private final int endOffset;

	/**
	 * Whether the deleted text is a gap, i.e. content that was excluded by a filter (as opposed to text that is only
	 * hidden, such as tokens of other classes).
	 */
	@JsonProperty("gap")
	private final boolean gap;

	/** Constructor. */
	@JsonCreator
	public Deletion(@JsonProperty("startOffset") int startOffset, @JsonProperty("endOffset") int endOffset,
			@JsonProperty("gap") boolean gap) {
		this.startOffset = startOffset;
		this.endOffset = endOffset;
		this.gap = gap;
	}

	/** @see #startOffset */
	public int getStartOffset() {
		return startOffset;
	}

	/** @see #endOffset */
	public int getEndOffset() {
		return endOffset;
	}

	/** Returns the number of deleted characters. */
	public int getLength() {
		return endOffset - startOffset;
	}

	/** @see #gap */
	public boolean isGap() {
		return gap;
	}

	/**
	 * Returns the given deletions sorted by start offset, with overlapping and adjacent deletions merged into one.
	 * Empty deletions are dropped. A merged deletion is a gap if any of its parts is.
	 */
	public static List<Deletion> compactDeletions(List<Deletion> deletions) {
		List<Deletion> sorted = new ArrayList<>(deletions);
		sorted.sort(Comparator.comparingInt(Deletion::getStartOffset));
		List<Deletion> result = new ArrayList<>();
		for (Deletion deletion : sorted) {
			if (deletion.getLength() == 0) {
				continue;
			}
			if (!result.isEmpty()) {
				Deletion last = result.get(result.size() - 1);
				if (deletion.startOffset <= last.endOffset) {
					result.set(result.size() - 1, new Deletion(last.startOffset,
							Math.max(last.endOffset, deletion.endOffset), last.gap || deletion.gap));
					continue;
				}
			}
			result.add(deletion);
		}
		return result;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof Deletion)) {
			return false;
		}
		Deletion deletion = (Deletion) other;
		return startOffset == deletion.startOffset && endOffset == deletion.endOffset && gap == deletion.gap;
	}

	@Override
	public int hashCode() {
		return 31 * (31 * startOffset + endOffset) + Boolean.hashCode(gap);
	}

	@Override
	public String toString() {
		return "[" + startOffset + ", " + endOffset + ")" + (gap ? " gap" : "");
	}
}
