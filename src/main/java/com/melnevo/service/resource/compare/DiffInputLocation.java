package com.melnevo.service.resource.compare;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Describes an element location for a diff, e.g. in the IDE integration.
 */
@ExportToTypeScript
public class DiffInputLocation {

	/** The uniform path to the element. */
	@JsonProperty("uniformPath")
	private final String uniformPath;

	/** The commit of the element. */
	@JsonProperty("commit")
	private final CommitDescriptor commit;

	/** An optional line number of interest in the element. */
	@JsonProperty("lineNumber")
	private final @Nullable Integer lineNumber;

	/**
	 * Creates a new element location description for a diff element.
	 */
	public DiffInputLocation(String uniformPath, CommitDescriptor commit) {
		// Delegates with a null line number, meaning no line of interest.
		this(uniformPath, commit, null);
	}

	/**
	 * Creates a new element location description for a diff element.
	 */
	public DiffInputLocation(String uniformPath, CommitDescriptor commit, Integer lineNumber) {
		// Nothing is validated here. The line number may be null and is serialized as given.
		this.uniformPath = uniformPath;
		this.commit = commit;
		this.lineNumber = lineNumber;
	}

}
