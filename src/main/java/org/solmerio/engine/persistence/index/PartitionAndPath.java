package org.solmerio.engine.persistence.index;

import java.io.Serializable;
import java.util.Objects;

import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/** Combination of a partition and a uniform path, the key of a {@link PartitionedIndexBase}. */
public class PartitionAndPath implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** The partition. */
	private final String partition;

	/** The uniform path. */
	private final String uniformPath;

	/** Constructor. */
	public PartitionAndPath(String partition, String uniformPath) {
		this.partition = partition;
		this.uniformPath = uniformPath;
	}

	/** Constructor. */
	public PartitionAndPath(String partition, UniformPath uniformPath) {
		this(partition, uniformPath.toString());
	}

	/** Returns the partition. */
	public String getPartition() {
		return partition;
	}

	/** Returns the uniform path. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the uniform path as {@link UniformPath}. */
	public UniformPath toUniformPath() {
		return UniformPathCompatibilityUtil.convert(uniformPath);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other == null || getClass() != other.getClass()) {
			return false;
		}
		PartitionAndPath that = (PartitionAndPath) other;
		return Objects.equals(partition, that.partition) && Objects.equals(uniformPath, that.uniformPath);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(partition, uniformPath);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return partition + " " + uniformPath;
	}
}
