package com.melnevo.index.search;

import java.io.Serializable;
import java.util.Objects;

import org.solmerio.lib.commons.test.IndexValueClass;

/** An occurrence of a searchable word: its text, its offset in the source and the source. */
@IndexValueClass
public class SearchToken implements Serializable {

	/** Serialization id. */
	private static final long serialVersionUID = 1;

	/** The text as it occurs in the source. */
	private final String text;

	/** The offset of the text in the source. */
	private final int offset;

	/** The source of the token. */
	private final SearchSource searchSource;

	/** Constructor. */
	public SearchToken(String text, int offset, SearchSource searchSource) {
		this.text = text;
		this.offset = offset;
		this.searchSource = searchSource;
	}

	/** Returns the text. */
	public String getText() {
		return text;
	}

	/** Returns the offset in the source. */
	public int getOffset() {
		return offset;
	}

	/** Returns the source. */
	public SearchSource getSearchSource() {
		return searchSource;
	}

	/** Returns the kind of the source. */
	public ESearchTokenSourceType getSourceType() {
		return searchSource.getSourceType();
	}

	/** Returns the name of the source. */
	public String getSourceName() {
		return searchSource.getSourceName();
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof SearchToken that)) {
			return false;
		}
		return offset == that.offset && Objects.equals(text, that.text)
				&& Objects.equals(searchSource, that.searchSource);
	}

	@Override
	public int hashCode() {
		return Objects.hash(text, offset, searchSource);
	}

	@Override
	public String toString() {
		return text + "@" + offset + " in " + searchSource;
	}
}
