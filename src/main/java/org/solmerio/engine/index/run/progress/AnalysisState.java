package org.solmerio.engine.index.run.progress;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Representation of the analysis states for branch with a timestamp. */
@ExportToTypeScript
@IndexValueClass
public class AnalysisState implements Serializable {

	/** ID. */
	private static final long serialVersionUID = 1L;

	/** The timestamp associated with the state. */
	@JsonProperty("timestamp")
	private final Long timestamp;

	/** The state. */
	@JsonProperty("state")
	private final EAnalysisState state;

	/** The rollback ID associated with the job that last updated the state. */
	@JsonProperty("rollbackId")
	private final @Nullable String rollbackId;

	/** Constructor. */
	public AnalysisState(Long timestamp, EAnalysisState state, @Nullable UUID rollbackId) {
		this.timestamp = timestamp;
		this.state = state;
		// The UUID is stored as its string form. getRollbackId parses it back, and null stays
		// null.
		this.rollbackId = Optional.ofNullable(rollbackId).map(UUID::toString).orElse(null);
	}

	/** Returns the state. */
	public EAnalysisState getState() {
		return state;
	}

	/** Returns the timestamp. */
	public Long getTimestamp() {
		return timestamp;
	}

	/** Returns the rollback ID. */
	public @Nullable UUID getRollbackId() {
		if (rollbackId == null) {
			return null;
		}
		return UUID.fromString(rollbackId);
	}

	@Override
	public String toString() {
		// The output has the form "LIVE_ANALYSIS 1700".
		return state.name() + " " + getTimestamp();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		AnalysisState that = (AnalysisState) o;
		// rollbackId takes no part in equals or hashCode. Two states that differ only in rollback
		// ID are equal, so the unchanged-state filter in BranchAnalysisStateIndex does not write
		// such an update.
		return Objects.equals(timestamp, that.timestamp) && state == that.state;
	}

	@Override
	public int hashCode() {
		return Objects.hash(timestamp, state);
	}
}
