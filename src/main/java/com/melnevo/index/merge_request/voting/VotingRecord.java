package com.melnevo.index.merge_request.voting;

import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** The vote cast on the platform hosting a merge request for a commit of its source branch. */
public class VotingRecord extends CommitAssociatedObjectBase {

	private static final long serialVersionUID = 1L;

	/** The vote. */
	@JsonProperty("state")
	private final EVotingState state;

	/** Constructor. */
	@JsonCreator
	public VotingRecord(@JsonProperty(COMMIT_PROPERTY) CommitDescriptor commit,
			@JsonProperty("state") EVotingState state) {
		super(commit);
		this.state = state;
	}

	/** @see #state */
	public EVotingState getState() {
		return state;
	}

	@Override
	public String toString() {
		return state.toString();
	}

	/** The possible votes. */
	public enum EVotingState {

		/** The commit passes. */
		POSITIVE,

		/** The commit fails. */
		NEGATIVE
	}
}
