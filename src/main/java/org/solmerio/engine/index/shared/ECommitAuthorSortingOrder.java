package org.solmerio.engine.index.shared;

/** Orders of the authors in the commit tracking widget. */
public enum ECommitAuthorSortingOrder {

	/** By the time of the author's latest commit. */
	TIME,

	/** By the number of commits. */
	NUMBER_OF_COMMITS,

	/** By the author's name. */
	ALPHABETICALLY
}
