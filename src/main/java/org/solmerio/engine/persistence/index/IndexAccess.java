package org.solmerio.engine.persistence.index;

/**
 * Utility class that provides constants for global index access keys.
 */
public class IndexAccess {

	/** Read-only access to current index. */
	public static final String READ_ONLY = "r-index";

	/** Read-only access to previous revision. */
	public static final String PREVIOUS_REVISION_READ_ONLY = "r-prev-index";

	/** Read-only access to the index of all parent revisions. */
	public static final String ALL_PARENT_REVISIONS_READ_ONLY = "r-all-parent-indexes";

	/** Write access to the index of the current revision. */
	public static final String READ_WRITE = "rw-index";

	/** Read write access on the branching layer of the index database. */
	public static final String RAW_BRANCHING_LAYER = "branching-layer";

	/** Read-only access to delta/changes. */
	public static final String DELTA = "delta";

	/** Read-only access to global storage. */
	public static final String GLOBAL_READ_ONLY = "r-global";

	/** Read-write access to global storage. */
	public static final String GLOBAL_READ_WRITE = "rw-global";
}
