package org.solmerio.engine.index.resource.metrics;

import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * This {@link Index} provides API to retrieve and store {@link MetricDirectoryEntry} objects, using
 * the uniform path as the key. The index name is set dynamically.
 */
@Index(name = "(dynamic)", options = { EStorageOption.BRANCHED,
		EStorageOption.ABBREVIATE_STRINGS }, valueClasses = byte[].class)
public class MetricDirectoryIndex extends MetricDirectoryIndexBase implements IProjectIndexWithDynamicName {

	/** The name of the index. */
	public static final String INDEX_NAME = "metrics-dir";

	/** The instance name of this index. */
	private String indexInstanceName;

	/** Constructor meeting the infrastructure's requirements. */
	public MetricDirectoryIndex(IStore store) {
		super(store);
	}

	/** Sets the instance name of this index. */
	public void setName(String name) {
		// Supplies the dynamic name declared in the @Index annotation; getName returns null until
		// this is called.
		indexInstanceName = name;
	}

	/** Returns the instance name of this index. */
	public String getName() {
		return indexInstanceName;
	}

	/** Returns whether this index is empty. */
	public boolean isEmpty() throws StorageException {
		// True only when the store holds no keys at all.
		return StorageUtils.keyCount(store) == 0;
	}

}
