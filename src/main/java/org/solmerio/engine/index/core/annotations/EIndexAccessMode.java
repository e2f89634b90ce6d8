package org.solmerio.engine.index.core.annotations;

/** The ways an analysis step may access an index. */
public enum EIndexAccessMode {

	/** Reads the index of the current revision. */
	READ_ONLY,

	/** Reads and writes the index of the current revision; deltas are computed for it. */
	READ_WRITE,

	/** Reads the (historized) index at the previous revision. */
	PREVIOUS_REVISION_READ_ONLY,

	/** Reads the (historized) index at each parent revision; the field is a list of indexes. */
	ALL_PARENT_REVISIONS_READ_ONLY
}
