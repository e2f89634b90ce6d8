package org.solmerio.engine.index.tests;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionedIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * The test executions by partition and test execution path.
 */
@Index(name = TestExecutionIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED }, valueClasses = TestExecutionWithPartition.class)
public class TestExecutionIndex extends PartitionedIndexBase<TestExecutionWithPartition> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "test-execution";

	/** Initialises the index with the specified store. This constructor is must be present for an index. */
	public TestExecutionIndex(IStore store) {
		super(store);
	}

	/** Returns the execution of the test in the partition, or <code>null</code>. */
	public TestExecutionWithPartition getTestExecution(String partition, UniformPath uniformPath)
			throws StorageException {
		return getValue(partition, uniformPath.toString());
	}

	/** Returns the executions for the partitions and paths, index for index (<code>null</code> if missing). */
	public List<TestExecutionWithPartition> getTestExecutionsForPartitionAndPaths(
			Collection<PartitionAndPath> partitionsAndPaths) throws StorageException {
		return getValues(partitionsAndPaths);
	}

	/**
	 * Returns the results of the executions of the given paths in all partitions, by execution path. The entries of
	 * the list may be <code>null</code>; paths without an execution have no entry.
	 */
	public SetMap<String, PartitionAndTestExecutionResult> getTestExecutionsFromAllPartitions(
			List<? extends Set<String>> executionPaths) throws StorageException {
		List<PartitionAndPath> keys = new ArrayList<>();
		for (String partition : getPartitions()) {
			for (Set<String> paths : executionPaths) {
				if (paths == null) {
					continue;
				}
				for (String path : paths) {
					keys.add(new PartitionAndPath(partition, path));
				}
			}
		}

		SetMap<String, PartitionAndTestExecutionResult> results = new SetMap<>();
		List<TestExecutionWithPartition> executions = getValues(keys);
		for (int i = 0; i < keys.size(); i++) {
			TestExecutionWithPartition execution = executions.get(i);
			if (execution != null) {
				results.add(keys.get(i).getUniformPath(), new PartitionAndTestExecutionResult(
						keys.get(i).getPartition(), execution.getTestExecution().getResult()));
			}
		}
		return results;
	}
}
