package com.melnevo.index.testimpact;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** The {@link TestLinks} of the test executions by their uniform path. */
@Index(name = TestLinksIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED }, valueClasses = TestLinks.class)
public class TestLinksIndex extends SerializationBasedValueIndex<TestLinks> implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "test-links";

	/** Constructor. */
	public TestLinksIndex(IStore store) {
		super(store);
	}

	/** Returns the links of the test execution, or <code>null</code>. */
	public TestLinks getValue(UniformPath testExecutionPath) throws StorageException {
		return getValue(testExecutionPath.toString());
	}
}
