package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/** A single log file path used by a {@link RepositoryLogEntry} */
@ExportToTypeScript
@IndexValueClass
public class RepositoryLogFileEntry extends CommitAssociatedObjectBase {

	/** Class version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Uniform path of log file */
	@JsonProperty
	private final String uniformPath;

	/** Whether the log file has been deleted in the commit. */
	@JsonProperty
	private final boolean deleted;

	/** The constructor. */
	public RepositoryLogFileEntry(CommitDescriptor commit, String uniformPath, boolean deleted) {
		// The commit is held by the base class; only the path and deletion flag are stored here.
		super(commit);
		this.uniformPath = uniformPath;
		this.deleted = deleted;
	}

	/** Getter for the uniform path of the referenced log entry. */
	public String getUniformPath() {
		return uniformPath;
	}

	/**
	 * Whether the log file was deleted in the commit from which this entry
	 * originates.
	 */
	public boolean isDeleted() {
		return deleted;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// The deletion flag is not part of the text, so a deleted and a present entry for the same
		// path at the same time print alike.
		return getTimestamp() + " " + uniformPath;
	}

}
