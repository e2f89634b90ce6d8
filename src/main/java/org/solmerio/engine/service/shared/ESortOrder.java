package org.solmerio.engine.service.shared;

/** The order in which results are sorted. */
public enum ESortOrder {

	/** Smallest first. */
	ASCENDING,

	/** Largest first. */
	DESCENDING
}
