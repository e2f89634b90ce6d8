package org.solmerio.engine.index.core.trigger;

/** The kinds of store access a compiled trigger records. */
public enum EStorageAccessAttribute {

	/** Read access to a project index at the current revision. */
	READ_ONLY_INDEX_ATTRIBUTE_NAME,

	/** Read and write access to a project index. */
	READ_WRITE_INDEX_ATTRIBUTE_NAME,

	/** Read access to a project index at the previous revision. */
	READ_ONLY_PREVIOUS_INDEX_ATTRIBUTE_NAME,

	/** Read access to a project index at all parent revisions. */
	READ_ONLY_ALL_PARENT_INDEXES_ATTRIBUTE_NAME,

	/** Read access to a branching layer. */
	BRANCHING_LAYER_ATTRIBUTE_NAME,

	/** An expected input delta. */
	DELTA_ATTRIBUTE_NAME,

	/** Read access to a global store. */
	READ_ONLY_GLOBAL_STORE_ATTRIBUTE_NAME,

	/** Read and write access to a global store. */
	READ_WRITE_GLOBAL_STORE_ATTRIBUTE_NAME
}
