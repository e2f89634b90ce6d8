package org.solmerio.engine.index.shared;

import org.solmerio.lib.commons.test.IndexValueClass;

/** The kinds of changes supported for repositories. */
@IndexValueClass
public enum ERepositoryChangeType {

	/** Newly added file or directory. */
	ADD(EElementHistoryChangeType.ADD),

	/** Existing file or directory has changed. */
	EDIT(EElementHistoryChangeType.EDIT),

	/** File or directory has been deleted. */
	DELETE(EElementHistoryChangeType.DELETE);

	private final EElementHistoryChangeType historyChangeType;

	private ERepositoryChangeType(EElementHistoryChangeType historyChangeType) {
		// Each repository change maps to the history change type of the same name. MOVE, COPY and
		// EXTERNAL_ANALYSIS_UPLOAD have no repository counterpart.
		this.historyChangeType = historyChangeType;
	}

	/** Converts a change type into its corresponding {@link EElementHistoryChangeType}. */
	public EElementHistoryChangeType toHistoryChangeType() {
		return historyChangeType;
	}
}
