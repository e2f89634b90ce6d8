package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * A single history entry of a file in the log (adds additional information of
 * whether the file is still present on the repository HEAD revision).
 */
@ExportToTypeScript
public class RepositoryLogFileHistoryFileInfoEntry extends RepositoryLogFileHistoryEntry {

	/** Version ID for serialization. */
	private static final long serialVersionUID = 1L;

	/**
	 * The field and the JSON creator parameter share this constant, so the serialized and
	 * deserialized property names cannot drift apart.
	 */
	private static final String FILE_ON_HEAD_PROPERTY = "isFileOnHead";

	/** Is the file present on the repository HEAD revision? */
	@JsonProperty(FILE_ON_HEAD_PROPERTY)
	private final boolean isFileOnHead;

	/** Creates a representation of a new file. */
	public RepositoryLogFileHistoryFileInfoEntry(String uniformPath, boolean isFileOnHead,
			ElementHistoryEntry elementHistory) {

		super(uniformPath, elementHistory);
		this.isFileOnHead = isFileOnHead;
	}

	/** Constructor required for JSON deserialization. */
	@JsonCreator
	public RepositoryLogFileHistoryFileInfoEntry(@JsonProperty("uniformPath") String uniformPath,
			@JsonProperty(FILE_ON_HEAD_PROPERTY) boolean isFileOnHead,
			@JsonProperty("changeType") EElementHistoryChangeType changeType,
			@JsonProperty("originPath") String originPath,
			@JsonProperty("originCommit") CommitDescriptor originCommit,
			@JsonProperty("commit") CommitDescriptor commit) {

		// Deserialization rebuilds the base state from the individual serialized properties
		// instead of an element history entry.
		super(uniformPath, changeType, originPath, originCommit, commit);
		this.isFileOnHead = isFileOnHead;
	}

}
