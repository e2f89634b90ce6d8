package org.solmerio.engine.index.system_info;

import java.io.Serializable;
import java.time.Instant;
import java.util.List;

import org.solmerio.engine.index.run.ProcessIdManager;
import org.solmerio.lib.commons.date.DateTimeUtils;

/** Class containing system information monitored for the system admin. */
public abstract class SystemInfoFragmentBase implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The process id this fragment was created on. */
	private final String processId = ProcessIdManager.getProcessId();

	/** When the fragment was created. */
	private final Instant createdAt = DateTimeUtils.now();

	/** The update interval in milliseconds. */
	private final long updateIntervalMillis;

	/** Constructor */
	protected SystemInfoFragmentBase(long updateIntervalMillis) {
		this.updateIntervalMillis = updateIntervalMillis;
	}

	/** Returns the update period in milliseconds */
	public long getUpdateIntervalMillis() {
		return updateIntervalMillis;
	}

	/** Returns if this fragment is updated at least once per day. */
	public boolean isUpdatedAtLeastDaily() {
		// One day is 86,400,000 ms. The comparison is strict, so an interval of exactly one day
		// counts as not daily.
		return getUpdateIntervalMillis() < 24L * 60 * 60 * 1000;
	}

	/** Returns if this fragment is updated */
	public boolean isUpToDate(Instant timestamp) {
		if (!isUpdatedAtLeastDaily()) {
			// Fragments that are not updated regularly are always considered up to date.
			return true;
		}
		// A fragment counts as outdated only after twice its update interval.
		Instant allowedUpdatePeriod = createdAt.plusMillis(2 * getUpdateIntervalMillis());
		// isAfter is strict. For example, with a one-minute interval and creation at 12:00:00,
		// timestamps before 12:02:00 are up to date and 12:02:00 itself is not.
		return allowedUpdatePeriod.isAfter(timestamp);
	}

	/** Returns the point in time when this fragment was created */
	public Instant getCreatedAt() {
		return createdAt;
	}

	/** Returns a caption representing this fragment. */
	public abstract String getFragmentCaption();

	/** Returns a sorting order */
	public int getFragmentOrder() {
		// This is the default for fragments without their own order; the overrides shown use 0, 1
		// and 3.
		return 10;
	}

	/** Converts the fragment to a List of SystemInfoEntries */
	public abstract List<SystemInfoEntry> convertToKeyValuePairs();

	/** Returns the process id this fragment was created on. */
	public String getProcessId() {
		return processId;
	}

	/**
	 * Formats the given percentage with {@link SystemInfoEntry#FORMAT}, or
	 * returns "-" if it is NaN.
	 * 
	 * @param percentage
	 *            A percentage between 0 and 100.
	 */
	protected static String formatPercentage(double percentage) {
		// NaN typically results from a 0/0 ratio when no data exists yet.
		if (Double.isNaN(percentage)) {
			return "-";
		}
		return SystemInfoEntry.FORMAT.format(percentage) + " %";
	}
}
