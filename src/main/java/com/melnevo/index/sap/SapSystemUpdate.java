package com.melnevo.index.sap;

import java.io.Serializable;
import java.time.Instant;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * An update of the ABAP projects of an SAP system requested through the service: its id, its state and, once the
 * changes were synchronized, the time of the synchronized commit.
 */
@IndexValueClass
public class SapSystemUpdate implements Serializable {

	/** Serialization id. */
	private static final long serialVersionUID = 1;

	/** The states of an update. */
	public enum EUpdateState {

		/** Requested, the synchronization has not started. */
		INITIATED,

		/** Changes were synchronized, their analysis may still run. */
		UPDATING,

		/** All projects analyzed the synchronized changes. */
		DONE,

		/** The update was canceled (e.g. in shadow mode). */
		CANCELED,

		/** The synchronization failed. */
		FAILED
	}

	/** The id of the update. */
	private final String updateId;

	/** The state. */
	private final EUpdateState state;

	/** The time of the synchronized commit (milliseconds since 1970) or null. */
	private final @Nullable Long commitTime;

	/** Constructor. */
	public SapSystemUpdate(String updateId, EUpdateState state, @Nullable Long commitTime) {
		this.updateId = updateId;
		this.state = state;
		this.commitTime = commitTime;
	}

	/** Returns the id of the update. */
	public String getUpdateId() {
		return updateId;
	}

	/** Returns the state. */
	public EUpdateState getState() {
		return state;
	}

	/** Returns the time of the synchronized commit, if known. */
	public Optional<Instant> getCommitTime() {
		return Optional.ofNullable(commitTime).map(Instant::ofEpochMilli);
	}

	/** Returns a copy in the given state. */
	/* package */ SapSystemUpdate withState(EUpdateState newState) {
		return new SapSystemUpdate(updateId, newState, commitTime);
	}
}
