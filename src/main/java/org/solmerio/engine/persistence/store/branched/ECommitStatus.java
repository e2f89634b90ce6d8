package org.solmerio.engine.persistence.store.branched;

/** The status of a commit of a branched store. */
public enum ECommitStatus {

	/** Data may still be written to the commit. */
	WRITEABLE,

	/** The commit has a child commit and may no longer be written. */
	SEALED
}
