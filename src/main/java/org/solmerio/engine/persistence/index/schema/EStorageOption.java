package org.solmerio.engine.persistence.index.schema;

/** Options of a store, given by the {@link org.solmerio.engine.persistence.index.Index} annotation of its index. */
public enum EStorageOption {

	/** Strings in the store are abbreviated to numbers through the storage system's abbreviation store. */
	ABBREVIATE_STRINGS,

	/** The store is kept (backed up) when a project is reanalyzed. */
	BACKUP,

	/** The store is historized per branch and commit through a branching layer. */
	BRANCHED,

	/** The index keeps the data of each commit apart by itself (e.g. by the commit in the key). */
	COMMIT_ISOLATED,

	/** The values of the store are compressed. */
	COMPRESSED,

	/** The store may be mounted into other projects (needs {@link #BACKUP}). */
	CROSS_PROJECT_MOUNTABLE,

	/** The store holds sensitive data that is encrypted at rest. */
	ENCRYPTED,

	/** The store is never rolled back. */
	NO_ROLLBACK,

	/** The store does not exist in the storage system but is provided by the caller opening the index. */
	VIRTUAL
}
