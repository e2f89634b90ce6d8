package org.solmerio.engine.sourcecode.coverage;

import java.io.Serializable;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A unit that is executed as a whole, such as a test suite run by one command, with the result and duration of its
 * latest execution.
 */
public class ExecutionUnit implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** The uniform path of the execution unit. */
	@JsonProperty("uniformPath")
	private final String uniformPath;

	/** The duration of the execution in seconds, <code>null</code> if unknown. */
	@JsonProperty("durationSeconds")
	private final @Nullable Double durationSeconds;

	/** The result of the execution, <code>null</code> if unknown. */
	@JsonProperty("result")
	private final @Nullable ETestExecutionResult result;

	/** Constructor. */
	@JsonCreator
	public ExecutionUnit(@JsonProperty("uniformPath") String uniformPath,
			@JsonProperty("durationSeconds") @Nullable Double durationSeconds,
			@JsonProperty("result") @Nullable ETestExecutionResult result) {
		this.uniformPath = uniformPath;
		this.durationSeconds = durationSeconds;
		this.result = result;
	}

	/** @see #durationSeconds */
	public @Nullable Double getDurationSeconds() {
		return durationSeconds;
	}
}
