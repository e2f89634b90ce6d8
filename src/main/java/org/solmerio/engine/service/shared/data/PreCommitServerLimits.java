package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/** The limits of the server for pre-commit analysis. */
public class PreCommitServerLimits implements Serializable {

	/** Version of serialized instances of this class. */
	private static final long serialVersionUID = 1;

	/** The maximum number of files per upload. */
	@JsonProperty("fileCount")
	private final long fileCount;

	/** The maximum size of a file in bytes. */
	@JsonProperty("fileSize")
	private final long fileSize;

	/** The minimum time between two uploads of a user in seconds. */
	@JsonProperty("timeLimit")
	private final long timeLimit;

	/** Constructor. */
	@JsonCreator
	public PreCommitServerLimits(@JsonProperty("fileCount") long fileCount, @JsonProperty("fileSize") long fileSize,
			@JsonProperty("timeLimit") long timeLimit) {
		this.fileCount = fileCount;
		this.fileSize = fileSize;
		this.timeLimit = timeLimit;
	}
}
