package org.solmerio.engine.persistence.index;

/**
 * Marks an index whose store may be mounted into other projects. Such an index must use the storage option
 * {@link org.solmerio.engine.persistence.index.schema.EStorageOption#CROSS_PROJECT_MOUNTABLE} (and the other way
 * round).
 */
public interface IMountableStorageIndex extends IStorageIndex {
	// marker interface
}
