package com.melnevo.index.external.input;

import java.io.Serializable;

import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * Information on an external upload session: the commit its data is stored under, who opened it, with which message
 * and partition, and whether it is still open.
 */
public class ExternalAnalysisSessionInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The states of a session. */
	public enum ESessionState {
		/** Data may still be added. */
		OPEN,
		/** Committed, the integration is not yet scheduled. */
		COMMITTED,
		/** Committed and the integration job is scheduled. */
		SCHEDULED,
		/** Deleted without integration. */
		DELETED
	}

	/** The ID of the session. */
	private final String sessionId;

	/** The commit the data of this session is stored under. */
	private final CommitDescriptor commit;

	/** The user who opened the session. */
	private final String username;

	/** The upload message. */
	private final String message;

	/** The partition of the uploaded data. */
	private final String partition;

	/** Time at which the session was opened. */
	private final long uploadTimestamp;

	/** Whether the data is to be moved to the last code commit. */
	private final boolean moveToLastCommit;

	/** Size in bytes of the largest report uploaded into this session. */
	private long maxReportSize;

	/** The state of the session. */
	private ESessionState state = ESessionState.OPEN;

	/** Constructor. */
	public ExternalAnalysisSessionInfo(String sessionId, CommitDescriptor commit, String username, String message,
			String partition, long uploadTimestamp, boolean moveToLastCommit) {
		this.sessionId = sessionId;
		this.commit = commit;
		this.username = username;
		this.message = message;
		this.partition = partition;
		this.uploadTimestamp = uploadTimestamp;
		this.moveToLastCommit = moveToLastCommit;
	}

	/** @see #sessionId */
	public String getSessionId() {
		return sessionId;
	}

	/** @see #commit */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** @see #username */
	public String getUsername() {
		return username;
	}

	/** @see #message */
	public String getMessage() {
		return message;
	}

	/** @see #partition */
	public String getPartition() {
		return partition;
	}

	/** @see #uploadTimestamp */
	public long getUploadTimestamp() {
		return uploadTimestamp;
	}

	/** @see #moveToLastCommit */
	public boolean isMoveToLastCommit() {
		return moveToLastCommit;
	}

	/** @see #maxReportSize */
	public long getMaxReportSize() {
		return maxReportSize;
	}

	/** Records the size of an uploaded report. */
	void updateMaxReportSize(long reportSize) {
		maxReportSize = Math.max(maxReportSize, reportSize);
	}

	/** Returns whether data may still be added. */
	public boolean isOpen() {
		return state == ESessionState.OPEN;
	}

	/** @see #state */
	public ESessionState getState() {
		return state;
	}

	/** Marks the session as committed. */
	public void setCommitted() {
		state = ESessionState.COMMITTED;
	}

	/** @see #state */
	void setState(ESessionState state) {
		this.state = state;
	}

	@Override
	public String toString() {
		return "Session " + sessionId + " (" + state + ") at " + commit + " in partition " + partition + " by "
				+ username;
	}
}
