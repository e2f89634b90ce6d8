package com.melnevo.index.testimpact;

import java.io.Serializable;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A test implementation (e.g. a test method) found in the code: where it is, the hash of its implementation and when
 * that hash last changed.
 */
public class TestImplementation implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** The location of the implementation. */
	@JsonProperty("location")
	private final TextRegionLocation location;

	/** The hash of the implementation. */
	@JsonProperty("implementationHash")
	private final String implementationHash;

	/** The timestamp of the commit that last changed the hash. */
	@JsonProperty("lastImplementationHashChangedTimestamp")
	private final long lastImplementationHashChangedTimestamp;

	/** Constructor. */
	@JsonCreator
	public TestImplementation(@JsonProperty("location") TextRegionLocation location,
			@JsonProperty("implementationHash") String implementationHash,
			@JsonProperty("lastImplementationHashChangedTimestamp") long lastImplementationHashChangedTimestamp) {
		this.location = location;
		this.implementationHash = implementationHash;
		this.lastImplementationHashChangedTimestamp = lastImplementationHashChangedTimestamp;
	}

	/** @see #location */
	public TextRegionLocation getLocation() {
		return location;
	}

	/** @see #implementationHash */
	public String getImplementationHash() {
		return implementationHash;
	}

	/** @see #lastImplementationHashChangedTimestamp */
	public long getLastImplementationHashChangedTimestamp() {
		return lastImplementationHashChangedTimestamp;
	}
}
