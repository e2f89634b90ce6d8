package org.solmerio.engine.persistence.index;

/** An index that lives in the global storage system. */
public interface IGlobalIndex extends IStorageIndex {
	// marker interface
}
