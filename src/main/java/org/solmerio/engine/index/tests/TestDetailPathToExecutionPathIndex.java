/*
 * Keeps, per partition and test detail path, the set of test execution paths seen for that detail
 * path, stored as HashSet values through the partitioned base index. Adding and deleting both load
 * the current sets for every (partition, detail path) pair they touch, change those sets in
 * memory, and write them all back with one setValues call. Deleting also removes pairs whose set
 * became empty and returns them to the caller. Detail and execution paths are normalised with
 * TestUniformPathUtils before being used as keys or values. The read methods list the partitions
 * holding a detail path, return the set for one pair, or collect every detail path from a key
 * scan.
 */
package org.solmerio.engine.index.tests;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionedIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StringKeyCollectingCallback;
import org.solmerio.engine.sourcecode.coverage.TestUniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * An index mapping (partition,testDetailPath) to testExecutionPaths.
 */
@Index(name = TestDetailPathToExecutionPathIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class TestDetailPathToExecutionPathIndex extends PartitionedIndexBase<HashSet<String>> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "test-detail-path-to-execution-path";

	/** Initialises the index with the specified store. This constructor is must be present for an index. */
	public TestDetailPathToExecutionPathIndex(IStore store) {
		super(store);
	}

	/**
	 * Loads previous values for the given testExecutionDatas.
	 */
	private Map<String,Map<String, HashSet<String>>> loadPreviousValues(Collection<TestExecutionWithPartition> testExecutionDatas) throws StorageException {
		// Keys are built in input order, so the value at position i of the getValues result
		// belongs to the key at position i below.
		List<PartitionAndPath> keys = CollectionUtils.map(testExecutionDatas,
                testExecutionWithPartition -> {
                    String testDetailPath = TestUniformPathUtils.convertToTestUniformPath(testExecutionWithPartition.getTestExecution().getTestDetailPath()).toString();
                    return new PartitionAndPath(
                             testExecutionWithPartition.getPartition(),
                            testDetailPath);
                }
        );
		List<HashSet<String>> previousValues = getValues(keys);

		Map<String, Map<String, HashSet<String>>> uniformPathsAndValuesWithPartition = new HashMap<>();
		for (int i = 0; i < keys.size(); i++) {
			String partition = keys.get(i).getPartition();
			String testDetailPath = keys.get(i).getUniformPath();
			HashSet<String> previousValuesForPartitionAndPath = previousValues.get(i);
			// A pair with no stored value starts as an empty set, so that callers can add to it or
			// remove from it without a null check.
			if (previousValuesForPartitionAndPath == null) {
				previousValuesForPartitionAndPath = new HashSet<>();
			}
			uniformPathsAndValuesWithPartition.putIfAbsent(partition, new HashMap<>());
			// putIfAbsent keeps the first set for a repeated pair. For example, two executions
			// with partition "p" and detail path "a" share one set, so both of their execution
			// paths end up in it.
			uniformPathsAndValuesWithPartition.get(partition).putIfAbsent(testDetailPath, previousValuesForPartitionAndPath);
		}
		return uniformPathsAndValuesWithPartition;
	}

	/**
	 * Add test execution paths to the index.
	 */
	public void addTestExecutionPaths(Collection<TestExecutionWithPartition> testExecutionDatas) throws StorageException {
		Map<String, Map<String, HashSet<String>>> uniformPathsAndValuesWithPartition = loadPreviousValues(testExecutionDatas);

		for (TestExecutionWithPartition testExecutionData : testExecutionDatas) {
			String partition = testExecutionData.getPartition();
			String testDetailPath = TestUniformPathUtils
					.convertToTestUniformPath(testExecutionData.getTestExecution().getTestDetailPath())
					.toString();
			String testExecutionPath = TestUniformPathUtils
					.convertToTestUniformPath(testExecutionData.getTestExecution().getUniformPath())
					.toString();
			// This lookup cannot miss because loadPreviousValues made an entry for every input
			// item, using the same path conversion.
			uniformPathsAndValuesWithPartition.get(partition).get(testDetailPath).add(testExecutionPath);
		}

		// Every loaded set is written back, even one left unchanged because its path was already
		// present.
		setValues(uniformPathsAndValuesWithPartition);
	}

	/**
	 * Get partitions for the given testDetailPath.
	 */
	public List<String> getPartitionsForDetailPath(UniformPath testDetailPath) throws StorageException {
		// One lookup key is built for each partition known to the index.
		List<PartitionAndPath> allPossibleCombinations = CollectionUtils
				.map(getPartitions(),
						(partition) -> new PartitionAndPath(partition, testDetailPath));

		List<HashSet<String>> values = getValues(allPossibleCombinations);
		// A non-null value at position i means partition i holds this detail path; the matching
		// partitions are returned in ascending order.
		return IntStream
				.range(0, allPossibleCombinations.size())
				.filter(i -> values.get(i) != null)
				.mapToObj(i -> allPossibleCombinations.get(i).getPartition())
				.sorted()
				.collect(Collectors.toList());
	}

	/**
	 * Get execution paths for the given partition and testDetailPath.
	 */
	public Set<String> getExecutionPathsForPartitionAndDetailPath(String partition, String testDetailPath)	throws StorageException {
		return getValue(partition, testDetailPath);
	}

	/**
	 * Delete test execution paths from the index.
	 *
	 * @return the (partition,testDetailPath) entries that became empty and were removed.
	 */
	public List<PartitionAndPath> deleteTestExecutionPaths(Collection<TestExecutionWithPartition> testExecutionDatas)
			throws StorageException {
		Map<String, Map<String, HashSet<String>>> uniformPathsAndValuesWithPartition = loadPreviousValues(testExecutionDatas);

		List<PartitionAndPath> emptyPartitionAndPaths = new ArrayList<>();
		for (TestExecutionWithPartition testExecutionData : testExecutionDatas) {
			String partition = testExecutionData.getPartition();
			String testDetailPath = TestUniformPathUtils
					.convertToTestUniformPath(testExecutionData.getTestExecution().getTestDetailPath())
					.toString();
			String testExecutionPath = TestUniformPathUtils
					.convertToTestUniformPath(testExecutionData.getTestExecution().getUniformPath())
					.toString();
			uniformPathsAndValuesWithPartition.get(partition).get(testDetailPath).remove(testExecutionPath);

			// The set is checked after each removal, so a pair counts as emptied once its last
			// execution path is gone.
			if (uniformPathsAndValuesWithPartition.get(partition).get(testDetailPath).isEmpty()) {
				emptyPartitionAndPaths.add(new PartitionAndPath(partition, testDetailPath));
			}
		}

		// setValues runs first and still writes the emptied sets; removeValues then deletes those
		// entries, so emptied pairs end up absent rather than stored empty.
		setValues(uniformPathsAndValuesWithPartition);
		removeValues(emptyPartitionAndPaths);

		return emptyPartitionAndPaths;
	}

	/**
	 * Return all testDetailPaths that appear in any partition.
	 *
	 * @return Test detail paths in uniform form.
	 */
	public Set<String> getAllTestUniformPaths() throws StorageException {
		ArrayList<String> keys = new ArrayList<>();
		// An empty prefix scans every key in the store; the HashSet merges a detail path that
		// appears in several partitions into one entry.
		store.scanKeys("", new StringKeyCollectingCallback(keys));
		return new HashSet<>(getUniformPaths(keys));
	}
}
