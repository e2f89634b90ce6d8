package com.melnevo.index.testimpact;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/** The {@link TestImplementation}s by their uniform path. */
@Index(name = TestImplementationIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED }, valueClasses = TestImplementation.class)
public class TestImplementationIndex extends SerializationBasedValueIndex<TestImplementation> implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "test-implementations";

	/** Constructor. */
	public TestImplementationIndex(IStore store) {
		super(store);
	}

	/** Returns the implementation at the path, or <code>null</code>. */
	public TestImplementation getTestImplementation(UniformPath uniformPath) throws StorageException {
		return getValue(uniformPath.toString());
	}

	/** Returns the implementations at the paths, index for index (<code>null</code> if missing). */
	public List<TestImplementation> getTestImplementations(List<String> uniformPaths) throws StorageException {
		return getValues(uniformPaths);
	}

	/** Returns all implementations by their path. */
	public Map<UniformPath, TestImplementation> getAllTestImplementations() throws StorageException {
		Map<UniformPath, TestImplementation> result = new HashMap<>();
		PairList<String, TestImplementation> entries = getAllEntries();
		for (int i = 0; i < entries.size(); i++) {
			result.put(UniformPathCompatibilityUtil.convert(entries.getFirst(i)), entries.getSecond(i));
		}
		return result;
	}
}
