package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/** A piece of source code attached to a task: the file, its line range and the code. */
public class CodeSnippet implements Serializable {

	/** Version of serialized instances of this class. */
	private static final long serialVersionUID = 1;

	/** The uniform path of the file. */
	@JsonProperty("uniformPath")
	private final String uniformPath;

	/** The first line (1-based, inclusive). */
	@JsonProperty("startLine")
	private final int startLine;

	/** The last line (1-based, inclusive). */
	@JsonProperty("endLine")
	private final int endLine;

	/** The code. */
	@JsonProperty("content")
	private final String content;

	/** Constructor. */
	@JsonCreator
	public CodeSnippet(@JsonProperty("uniformPath") String uniformPath, @JsonProperty("startLine") int startLine,
			@JsonProperty("endLine") int endLine, @JsonProperty("content") String content) {
		this.uniformPath = uniformPath;
		this.startLine = startLine;
		this.endLine = endLine;
		this.content = content;
	}
}
