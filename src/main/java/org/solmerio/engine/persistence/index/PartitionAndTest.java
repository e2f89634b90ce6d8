package org.solmerio.engine.persistence.index;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;

import org.solmerio.engine.sourcecode.coverage.TestUniformPathUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Combination of partition and test uniform path. */
public class PartitionAndTest implements Serializable, Comparable<PartitionAndTest> {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** Partition in which the test occurs */
	protected final String partition;

	/** Test uniform path */
	protected final String uniformPath;

	/** Constructor. */
	public PartitionAndTest(String partition, String uniformPath) {
		// Rejects any path without the test prefix with IllegalArgumentException; a null path
		// throws NullPointerException, while a null partition is accepted.
		Preconditions.checkArgument(uniformPath.startsWith(UniformPath.EType.TEST.getPrefix()));
		this.partition = partition;
		this.uniformPath = uniformPath;
	}

	/** Constructor. */
	public PartitionAndTest(Pair<String, String> partitionAndPath) {
		// First element is the partition, second the test path.
		this(partitionAndPath.getFirst(), partitionAndPath.getSecond());
	}

	/** Creates an instance based on a test ID */
	public static PartitionAndTest createFromTestId(String partition, String testId) {
		return new PartitionAndTest(partition, TestUniformPathUtils.convertToTestUniformPath(testId).toString());
	}

	/** Returns the partition in which the test occurs */
	public String getPartition() {
		return partition;
	}

	/** Returns the test uniform path */
	public String getUniformPath() {
		return uniformPath;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(partition, uniformPath);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Compares exact classes, so a subclass instance never equals a base instance with the
		// same fields.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		PartitionAndTest that = (PartitionAndTest) o;
		return Objects.equals(partition, that.partition) && Objects.equals(uniformPath, that.uniformPath);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return partition + " " + uniformPath;
	}

	/** {@inheritDoc} */
	@Override
	public int compareTo(PartitionAndTest other) {
		// Orders by partition first, then by uniform path. A null partition passes equals and
		// hashCode but makes this throw NullPointerException.
		return Comparator.comparing(PartitionAndTest::getPartition).thenComparing(PartitionAndTest::getUniformPath)
				.compare(this, other);
	}
}
