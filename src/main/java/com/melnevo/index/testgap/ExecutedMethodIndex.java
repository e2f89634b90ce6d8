package com.melnevo.index.testgap;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * The timestamp of the latest execution of each method of a project, by method key (see
 * {@link MethodInfoIndex#makeKeyFromPathAndRegion(String, org.solmerio.lib.commons.region.OffsetBasedRegion)}).
 * Other projects read it to annotate their methods with this project's executions (cross-annotation).
 */
@Index(name = ExecutedMethodIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK })
public class ExecutedMethodIndex extends SerializationBasedValueIndex<Long> implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "executed-methods";

	/** Constructor. */
	public ExecutedMethodIndex(IStore store) {
		super(store);
	}

	/** Returns the timestamp of the latest execution of the method, or null if it was never executed. */
	public Long getLastExecutionTimestamp(String methodKey) throws StorageException {
		return getValue(methodKey);
	}
}
