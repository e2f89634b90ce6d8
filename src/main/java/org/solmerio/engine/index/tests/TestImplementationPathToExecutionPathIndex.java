package org.solmerio.engine.index.tests;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * An index mapping the uniform paths of test implementations to the paths of their test executions.
 */
@Index(name = TestImplementationPathToExecutionPathIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED })
public class TestImplementationPathToExecutionPathIndex extends SerializationBasedValueIndex<HashSet<String>>
		implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "test-implementation-path-to-execution-path";

	/** Initialises the index with the specified store. This constructor is must be present for an index. */
	public TestImplementationPathToExecutionPathIndex(IStore store) {
		super(store);
	}

	/** Returns the execution paths of the implementation path, or <code>null</code> if it has none. */
	public Set<String> getExecutionPathsForImplementationPath(String implementationPath) throws StorageException {
		return getValue(implementationPath);
	}

	/**
	 * Returns the execution paths of the implementation paths, index for index (<code>null</code> for paths without
	 * executions).
	 */
	public List<HashSet<String>> getExecutionPathsForImplementationPaths(List<String> implementationPaths)
			throws StorageException {
		return getValues(implementationPaths);
	}

	/** Returns the execution paths of all given implementation paths together. */
	public Set<String> getExecutionPathsForImplementationPathsFlat(Collection<String> implementationPaths)
			throws StorageException {
		Set<String> result = new HashSet<>();
		for (HashSet<String> executionPaths : getValues(new ArrayList<>(implementationPaths))) {
			if (executionPaths != null) {
				result.addAll(executionPaths);
			}
		}
		return result;
	}
}
