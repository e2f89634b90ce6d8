package org.solmerio.engine.sourcecode.coverage;

import java.io.Serializable;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A test that is available for execution, as a client names it: its uniform path, the partition it runs in, the hash
 * of its implementation (to find changed tests) and the id of the cluster of tests it is run with.
 */
public class TestWithClusterId implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** The uniform path of the test. */
	@JsonProperty("uniformPath")
	private final String uniformPath;

	/** The hash of the test's implementation, <code>null</code> if unknown. */
	@JsonProperty("hash")
	private final @Nullable String hash;

	/** The partition the test runs in. */
	@JsonProperty("partition")
	private final @Nullable String partition;

	/** The id of the cluster the test is run with. */
	@JsonProperty("clusterId")
	private final @Nullable String clusterId;

	/** Constructor. */
	@JsonCreator
	public TestWithClusterId(@JsonProperty("uniformPath") String uniformPath, @JsonProperty("hash") @Nullable String hash,
			@JsonProperty("partition") @Nullable String partition,
			@JsonProperty("clusterId") @Nullable String clusterId) {
		this.uniformPath = uniformPath;
		this.hash = hash;
		this.partition = partition;
		this.clusterId = clusterId;
	}

	/** @see #uniformPath */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the uniform path as {@link UniformPath}. */
	public UniformPath toUniformPath() {
		return UniformPathCompatibilityUtil.convert(uniformPath);
	}

	/** @see #hash */
	public @Nullable String getHash() {
		return hash;
	}

	/** @see #partition */
	public @Nullable String getPartition() {
		return partition;
	}

	/** @see #clusterId */
	public @Nullable String getClusterId() {
		return clusterId;
	}
}
