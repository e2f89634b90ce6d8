package org.solmerio.engine.persistence.store.hist;

import java.util.Objects;

/**
 * Describes how a historized store is accessed: which branch is read (<code>null</code> for unbranched stores),
 * whether the head or the state at a timestamp is read, and whether writes are stamped with a timestamp. Options are
 * created through the static factory methods.
 */
public class HistoryAccessOption {

	/** The branch to access or <code>null</code> for unbranched access. */
	private final String branchName;

	/** The read or write timestamp. Not used when reading the head without writing. */
	private final long timestamp;

	/** Whether the head (latest state) is read. */
	private final boolean readHead;

	/** Whether writes are allowed and stamped with {@link #timestamp}. */
	private final boolean writeMode;

	/** Branch of the explicitly set parent commit or <code>null</code>. */
	private String explicitParentBranchName;

	/** Timestamp of the explicitly set parent commit; only valid if {@link #hasExplicitParentCommit()}. */
	private long explicitParentTimestamp;

	/** Constructor. */
	private HistoryAccessOption(String branchName, long timestamp, boolean readHead, boolean writeMode) {
		this.branchName = branchName;
		this.timestamp = timestamp;
		this.readHead = readHead;
		this.writeMode = writeMode;
	}

	/** Reads the head of the given branch. */
	public static HistoryAccessOption readHead(String branchName) {
		return new HistoryAccessOption(branchName, Long.MAX_VALUE, true, false);
	}

	/** Reads the head of an unbranched store. */
	public static HistoryAccessOption readHeadUnbranched() {
		return readHead(null);
	}

	/** Reads the given branch as it was at the given timestamp. */
	public static HistoryAccessOption readTimestamp(String branchName, long timestamp) {
		return new HistoryAccessOption(branchName, timestamp, false, false);
	}

	/** Reads an unbranched store as it was at the given timestamp. */
	public static HistoryAccessOption readTimestampUnbranched(long timestamp) {
		return readTimestamp(null, timestamp);
	}

	/** Reads the head of the given branch and writes with the given timestamp. */
	public static HistoryAccessOption readHeadWriteTimestamp(String branchName, long timestamp) {
		return new HistoryAccessOption(branchName, timestamp, true, true);
	}

	/** Reads the head of an unbranched store and writes with the given timestamp. */
	public static HistoryAccessOption readHeadWriteTimestampUnbranched(long timestamp) {
		return readHeadWriteTimestamp(null, timestamp);
	}

	/** Returns the branch name or <code>null</code> for unbranched access. */
	public String getBranchName() {
		return branchName;
	}

	/**
	 * Returns the timestamp to read at (or to write with in write mode). For head reads without writing this is
	 * {@link Long#MAX_VALUE}.
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/** Returns the timestamp, or the current time for head reads without a write timestamp. */
	public long getTimestampOrNow() {
		if (readHead && !writeMode) {
			return System.currentTimeMillis();
		}
		return timestamp;
	}

	/** Returns whether the head is read. */
	public boolean isReadHead() {
		return readHead;
	}

	/** Returns whether writes are allowed (stamped with the timestamp). */
	public boolean isWriteMode() {
		return writeMode;
	}

	/** Returns whether this accesses an unbranched store. */
	public boolean isUnbranched() {
		return branchName == null;
	}

	/** Returns a copy of this option without branch. */
	public HistoryAccessOption cloneToUnbranchedAccessOption() {
		return copyExplicitParent(new HistoryAccessOption(null, timestamp, readHead, writeMode));
	}

	/** Returns a copy of this option for the given branch and timestamp. */
	public HistoryAccessOption cloneWithNewTimestamp(String branchName, long timestamp) {
		return copyExplicitParent(new HistoryAccessOption(branchName, timestamp, readHead && writeMode, writeMode));
	}

	/** Copies the explicit parent of this option to the given one and returns it. */
	private HistoryAccessOption copyExplicitParent(HistoryAccessOption option) {
		option.explicitParentBranchName = explicitParentBranchName;
		option.explicitParentTimestamp = explicitParentTimestamp;
		return option;
	}

	/**
	 * Sets the commit to be used as parent when a commit is created for a write. Without it, the parent is derived
	 * from the branch.
	 */
	public void setExplicitParentCommit(String branchName, long timestamp) {
		this.explicitParentBranchName = branchName;
		this.explicitParentTimestamp = timestamp;
	}

	/** Returns whether an explicit parent commit was set. */
	public boolean hasExplicitParentCommit() {
		return explicitParentBranchName != null;
	}

	/** Returns the branch of the explicit parent commit or <code>null</code>. */
	public String getExplicitParentBranchName() {
		return explicitParentBranchName;
	}

	/** Returns the timestamp of the explicit parent commit. */
	public long getExplicitParentTimestamp() {
		return explicitParentTimestamp;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof HistoryAccessOption option)) {
			return false;
		}
		return timestamp == option.timestamp && readHead == option.readHead && writeMode == option.writeMode
				&& Objects.equals(branchName, option.branchName)
				&& Objects.equals(explicitParentBranchName, option.explicitParentBranchName)
				&& explicitParentTimestamp == option.explicitParentTimestamp;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(branchName, timestamp, readHead, writeMode, explicitParentBranchName,
				explicitParentTimestamp);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		if (readHead) {
			builder.append("read head");
		} else {
			builder.append("read ").append(timestamp);
		}
		if (writeMode) {
			builder.append(", write ").append(timestamp);
		}
		if (branchName != null) {
			builder.append(" on ").append(branchName);
		}
		return builder.toString();
	}
}
