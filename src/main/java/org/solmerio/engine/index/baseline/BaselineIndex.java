package org.solmerio.engine.index.baseline;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** Index of the baselines of a project by name. */
@Index(name = BaselineIndex.INDEX_NAME, options = EStorageOption.NO_ROLLBACK, valueClasses = BaselineInfo.class)
public class BaselineIndex extends SerializationBasedValueIndex<BaselineInfo> implements IProjectIndex {

	/** Name of this index */
	public static final String INDEX_NAME = "baselines";

	/** Constructor. */
	public BaselineIndex(IStore store) {
		super(store);
	}

	/** Returns the baseline with the name or <code>null</code>. */
	public @Nullable BaselineInfo getBaseline(String name) throws StorageException {
		return getValue(name);
	}
}
