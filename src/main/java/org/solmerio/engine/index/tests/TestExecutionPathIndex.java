package org.solmerio.engine.index.tests;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionedIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * An index to store all test execution paths per partition.
 */
@Index(name = TestExecutionPathIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class TestExecutionPathIndex extends PartitionedIndexBase<byte[]> implements IProjectIndex {

	/** Dummy. The value is never used. */
	private static final byte[] DUMMY_VALUE = new byte[] { 0 };

	/** The name of the index. */
	public static final String INDEX_NAME = "test-execution-path";

	/** Initialises the index with the specified store. This constructor is must be present for an index. */
	public TestExecutionPathIndex(IStore store) {
		super(store);
	}

	/**
	 * Add test execution paths to the index.
	 */
	public void setTestExecutionPaths(Collection<PartitionAndPath> testExecutionPaths) throws StorageException {
		// Only key presence matters: each path is stored with the one-byte placeholder. Duplicate
		// pairs collapse into one entry.
		Map<String, Map<String, byte[]>> uniformPathsAndValuesWithPartition = new HashMap<>();
		for (PartitionAndPath testExecutionPath : testExecutionPaths) {
			String partition = testExecutionPath.getPartition();
			String uniformPath = testExecutionPath.getUniformPath();
			uniformPathsAndValuesWithPartition.putIfAbsent(partition, new HashMap<>());
			uniformPathsAndValuesWithPartition.get(partition).put(uniformPath, DUMMY_VALUE);
		}
		setValues(uniformPathsAndValuesWithPartition);
	}

	/**
	 * Removes test execution paths from the index.
	 */
	public void removeTestExecutionPaths(Collection<PartitionAndPath> testExecutionPaths) throws StorageException {
		removeValues(testExecutionPaths);
	}

	/**
	 * @return the uniform paths of {@code removedTestExecutionPartitionsAndPaths} that exist in no other partition of this index.
	 */
	public List<String> getNonExistingTests(Collection<PartitionAndPath> removedTestExecutionPartitionsAndPaths) throws StorageException {
		// Starts from every removed path and drops each one that is still found in another
		// partition.
		Set<String> potentiallyNonExistingTests = CollectionUtils.mapToSet(removedTestExecutionPartitionsAndPaths, PartitionAndPath::getUniformPath);

		ArrayList<PartitionAndPath> potentialTests = new ArrayList<>();
		// Builds every partition × path pair; for example, 3 partitions and 4 paths give 12
		// lookups.
		for (String partition : getPartitions()) {
			for (String testExecutionPath : potentiallyNonExistingTests) {
				potentialTests.add(new PartitionAndPath(partition, testExecutionPath));
			}
		}
		// Skip the combinations that are being removed
		potentialTests.removeAll(removedTestExecutionPartitionsAndPaths);

		List<byte[]> values = getValues(potentialTests);

		CollectionUtils.forEach(potentialTests, values, (testPath, value) -> {
			// A non-null value means the path still exists under another partition, so it is not
			// reported.
			if (value != null) {
				potentiallyNonExistingTests.remove(testPath.getUniformPath());
			}
		});

		// The order is not defined, because the result comes from a set.
		return new ArrayList<>(potentiallyNonExistingTests);
	}
}
