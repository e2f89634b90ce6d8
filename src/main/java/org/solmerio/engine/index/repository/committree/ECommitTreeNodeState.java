package org.solmerio.engine.index.repository.committree;

/** The processing state of a {@link CommitTreeNode}. */
public enum ECommitTreeNodeState {

	/** Discovered in the repository, but neither scheduled nor processed. */
	UNPROCESSED,

	/** Handed out as a scheduling hint; a job for the node's commit is pending. */
	SCHEDULED,

	/** Processed by the change retriever; the commit had changes (or was kept). */
	PROCESSED,

	/** Processed by the change retriever; the commit had no changes and was discarded. */
	EMPTY,

	/** Not analyzed, because it lies before the start of its branch's configured analysis. */
	SKIPPED;

	/** Returns whether the node is done, i.e. its children may be scheduled. */
	public boolean isFinal() {
		return this == PROCESSED || this == EMPTY || this == SKIPPED;
	}
}
