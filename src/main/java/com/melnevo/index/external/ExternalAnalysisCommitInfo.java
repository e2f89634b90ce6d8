package com.melnevo.index.external;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;

/** Describes one integrated external upload commit: its partition, message and the keys it changed. */
public class ExternalAnalysisCommitInfo extends CommitAssociatedObjectBase {

	private static final long serialVersionUID = 1L;

	/** The partition of the upload. */
	@JsonProperty("partition")
	private final String partition;

	/** The upload message. */
	@JsonProperty("message")
	private final String message;

	/** The keys (uniform paths) added, changed or deleted by the upload. */
	@JsonProperty("fileDelta")
	private final KeyDelta fileDelta;

	/** Constructor. */
	public ExternalAnalysisCommitInfo(CommitDescriptor commit, String partition, String message, KeyDelta fileDelta) {
		super(commit);
		this.partition = partition;
		this.message = message;
		this.fileDelta = fileDelta;
	}

	/** @see #partition */
	public String getPartition() {
		return partition;
	}

	/** @see #message */
	public String getMessage() {
		return message;
	}

	/** @see #fileDelta */
	public KeyDelta getFileDelta() {
		return fileDelta;
	}
}
