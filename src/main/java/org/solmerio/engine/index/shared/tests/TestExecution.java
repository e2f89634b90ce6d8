package org.solmerio.engine.index.shared.tests;

import java.io.Serializable;
import java.util.Objects;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One execution of a test: its execution path, the path of the test details, the result and duration, the execution
 * unit it ran in, the hash of the test's implementation and the failure message.
 */
public class TestExecution implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** The uniform path of the test execution. */
	@JsonProperty("uniformPath")
	private final String uniformPath;

	/** The uniform path of the test details the execution belongs to. */
	@JsonProperty("testDetailPath")
	private final String testDetailPath;

	/** The result of the execution. */
	@JsonProperty("result")
	private final ETestExecutionResult result;

	/** The duration of the execution in milliseconds. */
	@JsonProperty("durationMillis")
	private final double durationMillis;

	/** The uniform path of the execution unit the test ran in, <code>null</code> if none. */
	@JsonProperty("executionUnit")
	private final @Nullable String executionUnit;

	/** The hash of the test's implementation, <code>null</code> if unknown. */
	@JsonProperty("hash")
	private final @Nullable String hash;

	/** The failure message (e.g. a stacktrace), <code>null</code> if none. */
	@JsonProperty("message")
	private final @Nullable String message;

	/** Constructor. */
	@JsonCreator
	public TestExecution(@JsonProperty("uniformPath") String uniformPath,
			@JsonProperty("testDetailPath") String testDetailPath, @JsonProperty("result") ETestExecutionResult result,
			@JsonProperty("durationMillis") double durationMillis,
			@JsonProperty("executionUnit") @Nullable String executionUnit, @JsonProperty("hash") @Nullable String hash,
			@JsonProperty("message") @Nullable String message) {
		this.uniformPath = uniformPath;
		this.testDetailPath = testDetailPath;
		this.result = result;
		this.durationMillis = durationMillis;
		this.executionUnit = executionUnit;
		this.hash = hash;
		this.message = message;
	}

	/** @see #uniformPath */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the uniform path as {@link UniformPath}. */
	public UniformPath toUniformPath() {
		return UniformPathCompatibilityUtil.convert(uniformPath);
	}

	/** @see #testDetailPath */
	public String getTestDetailPath() {
		return testDetailPath;
	}

	/** @see #result */
	public ETestExecutionResult getResult() {
		return result;
	}

	/** @see #durationMillis */
	public double getDurationMillis() {
		return durationMillis;
	}

	/** @see #executionUnit */
	public @Nullable String getExecutionUnit() {
		return executionUnit;
	}

	/** @see #hash */
	public @Nullable String getHash() {
		return hash;
	}

	/** Returns the failure message, empty if there is none. */
	@JsonIgnore
	public Optional<String> getMessage() {
		return Optional.ofNullable(message);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof TestExecution otherExecution)) {
			return false;
		}
		return uniformPath.equals(otherExecution.uniformPath)
				&& Objects.equals(testDetailPath, otherExecution.testDetailPath) && result == otherExecution.result
				&& durationMillis == otherExecution.durationMillis
				&& Objects.equals(executionUnit, otherExecution.executionUnit)
				&& Objects.equals(hash, otherExecution.hash) && Objects.equals(message, otherExecution.message);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(uniformPath, testDetailPath, result, durationMillis, executionUnit, hash, message);
	}
}
