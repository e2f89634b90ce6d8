package com.melnevo.index.testimpact;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.solmerio.engine.persistence.index.PartitionAndPath;

import com.fasterxml.jackson.annotation.JsonValue;

/** Uniform paths of tests grouped by partition; serialized as a map from partition to test paths. */
public class PartitionedTestSet implements Iterable<PartitionAndPath>, Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** The test paths by partition. */
	private final TreeMap<String, TreeSet<String>> testsByPartition = new TreeMap<>();

	/** Adds the test of the partition. */
	public void add(String partition, String uniformPath) {
		testsByPartition.computeIfAbsent(partition, key -> new TreeSet<>()).add(uniformPath);
	}

	/** Returns the test paths by partition. */
	@JsonValue
	public Map<String, ? extends Set<String>> getTestsByPartition() {
		return testsByPartition;
	}

	/** {@inheritDoc} */
	@Override
	public Iterator<PartitionAndPath> iterator() {
		List<PartitionAndPath> tests = new ArrayList<>();
		testsByPartition.forEach((partition, paths) -> paths
				.forEach(path -> tests.add(new PartitionAndPath(partition, path))));
		return tests.iterator();
	}
}
