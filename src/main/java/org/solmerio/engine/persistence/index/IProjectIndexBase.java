package org.solmerio.engine.persistence.index;

/** Common base of all indexes that live in a project's storage system. */
public interface IProjectIndexBase extends IStorageIndex {
	// marker interface
}
