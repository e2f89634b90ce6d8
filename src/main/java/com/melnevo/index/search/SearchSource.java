package com.melnevo.index.search;

import java.io.Serializable;
import java.util.Objects;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The source a search token was taken from: its kind and its name, which is the uniform path of a file, the internal
 * id of an issue or the commit (as JSON) of a commit message.
 */
@IndexValueClass
public class SearchSource implements Serializable {

	/** Serialization id. */
	private static final long serialVersionUID = 1;

	/** The kind of source. */
	private final ESearchTokenSourceType sourceType;

	/** The name of the source. */
	private final String sourceName;

	/** Constructor. */
	public SearchSource(ESearchTokenSourceType sourceType, String sourceName) {
		this.sourceType = sourceType;
		this.sourceName = sourceName;
	}

	/** Returns the kind of source. */
	public ESearchTokenSourceType getSourceType() {
		return sourceType;
	}

	/** Returns the name of the source. */
	public String getSourceName() {
		return sourceName;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof SearchSource that)) {
			return false;
		}
		return sourceType == that.sourceType && Objects.equals(sourceName, that.sourceName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(sourceType, sourceName);
	}

	@Override
	public String toString() {
		return sourceType + ":" + sourceName;
	}
}
