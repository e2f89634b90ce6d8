package org.solmerio.engine.index.run.performance;

import java.io.Serializable;

/** The number of revisions this instance completed in a period, for the performance trend. */
public class PerformanceMetricsEntry implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** End of the period. */
	private final long timestamp;

	/** Revisions completed in the period. */
	private final long completedRevisions;

	/** Constructor. */
	public PerformanceMetricsEntry(long timestamp, long completedRevisions) {
		this.timestamp = timestamp;
		this.completedRevisions = completedRevisions;
	}

	/** @see #timestamp */
	public long getTimestamp() {
		return timestamp;
	}

	/** @see #completedRevisions */
	public long getCompletedRevisions() {
		return completedRevisions;
	}
}
