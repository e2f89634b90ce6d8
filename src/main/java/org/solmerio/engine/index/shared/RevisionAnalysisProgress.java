package org.solmerio.engine.index.shared;

import java.io.Serializable;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Progress of the analysis of revisions. */
@IndexValueClass
public class RevisionAnalysisProgress implements Serializable {

	/** Class version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The current commit. */
	private final CommitDescriptor commit;

	/** The amount of work that has been done. */
	private final int workDone;

	/** The amount of work that is still open. */
	private final int workOpen;

	/** Constructor. */
	public RevisionAnalysisProgress(CommitDescriptor commit, int workDone, int workOpen) {
		// The commit must not be null. The work counts are stored unchecked, so zero or negative
		// values are accepted.
		CCSMAssert.isNotNull(commit);
		this.commit = commit;
		this.workDone = workDone;
		this.workOpen = workOpen;
	}

	/** Getter for field {@link #commit}. */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** Getter for field {@link #workDone}. */
	public int getWorkDone() {
		return workDone;
	}

	/** Getter for field {@link #workOpen}. */
	public int getWorkOpen() {
		return workOpen;
	}
}
