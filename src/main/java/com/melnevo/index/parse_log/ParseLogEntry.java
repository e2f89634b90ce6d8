package com.melnevo.index.parse_log;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Comparator;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Contains information about a single parse log entry. */
@IndexValueClass
public class ParseLogEntry implements Serializable, Comparable<ParseLogEntry> {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Orders entries by descending commit, then by path and line number. */
	private static final Comparator<ParseLogEntry> PARSE_LOG_COMPARATOR = Comparator.comparing(ParseLogEntry::getCommit)
			.reversed().thenComparing(ParseLogEntry::getUniformPath).thenComparing(ParseLogEntry::getLineNumber);

	/** The entry's origin. */
	@JsonProperty("origin")
	private final EParseLogOrigin origin;

	/** The log entry's message. */
	@JsonProperty("message")
	private final String message;

	/** The entry's (unified) path. */
	@JsonProperty("uniformPath")
	private final String uniformPath;

	/** The entry's commit. */
	@JsonProperty("commit")
	private final CommitDescriptor commit;

	/** The entry's line number. */
	@JsonProperty("lineNumber")
	private final int lineNumber;

	/** Creates a new {@link ParseLogEntry}. */
	public ParseLogEntry(EParseLogOrigin origin, String message, String uniformPath, CommitDescriptor commit,
			int lineNumber) {
		// Values are stored unchecked, but commit and uniform path must be non-null for compareTo
		// and for the index key.
		this.origin = origin;
		this.message = message;
		this.uniformPath = uniformPath;
		this.commit = commit;
		this.lineNumber = lineNumber;
	}

	/** Returns this log entry's message. */
	public String getMessage() {
		return message;
	}

	/** Returns this log entry's unified path. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns this log entry's commit. */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** Returns this log entry's line number. */
	public int getLineNumber() {
		return lineNumber;
	}

	/**
	 * Newest commit first, then path, then line. Origin and message are ignored, so entries
	 * differing only in them compare as equal.
	 */
	@Override
	public int compareTo(ParseLogEntry entry) {
		return PARSE_LOG_COMPARATOR.compare(this, entry);
	}
}
