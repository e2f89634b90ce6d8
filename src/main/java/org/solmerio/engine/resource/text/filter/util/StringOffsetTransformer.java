package org.solmerio.engine.resource.text.filter.util;

import java.util.List;

import org.solmerio.engine.resource.text.filter.base.Deletion;

/**
 * Applies a list of {@link Deletion}s to a text and maps offsets in the filtered text back to offsets in the original
 * (unfiltered) text.
 */
public class StringOffsetTransformer {

	/** The deletions, sorted by start offset and not overlapping. */
	private final List<Deletion> deletions;

	/** Constructor. The deletions may be unsorted and overlap. */
	public StringOffsetTransformer(List<Deletion> deletions) {
		this.deletions = Deletion.compactDeletions(deletions);
	}

	/** Returns the given text without the deleted ranges. Deletions beyond the end of the text are ignored. */
	public String filterString(String text) {
		StringBuilder result = new StringBuilder(text.length());
		int position = 0;
		for (Deletion deletion : deletions) {
			int start = Math.min(deletion.getStartOffset(), text.length());
			result.append(text, position, Math.max(position, start));
			position = Math.max(position, Math.min(deletion.getEndOffset(), text.length()));
		}
		result.append(text, position, text.length());
		return result.toString();
	}

	/**
	 * Returns the offset in the unfiltered text that corresponds to the given offset in the filtered text. An offset
	 * at which deleted text was removed maps to the first character after the deletion.
	 */
	public int getUnfilteredOffset(int filteredOffset) {
		int offset = filteredOffset;
		for (Deletion deletion : deletions) {
			if (deletion.getStartOffset() > offset) {
				break;
			}
			offset += deletion.getLength();
		}
		return offset;
	}
}
