package com.melnevo.index.testimpact;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** The links of a test execution path: its test implementation and the partitions it was executed in. */
public class TestLinks implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** The uniform path of the test implementation, <code>null</code> if unknown. */
	@JsonProperty("testImplementation")
	private final @Nullable String testImplementation;

	/** The partitions the test was executed in. */
	@JsonProperty("partitions")
	private final HashSet<String> partitions;

	/** Constructor. */
	@JsonCreator
	public TestLinks(@JsonProperty("testImplementation") @Nullable String testImplementation,
			@JsonProperty("partitions") Set<String> partitions) {
		this.testImplementation = testImplementation;
		this.partitions = new HashSet<>(partitions);
	}

	/** @see #testImplementation */
	public @Nullable String getTestImplementation() {
		return testImplementation;
	}

	/** @see #partitions */
	public Set<String> getPartitions() {
		return partitions;
	}
}
