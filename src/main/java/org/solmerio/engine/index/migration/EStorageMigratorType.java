package org.solmerio.engine.index.migration;

/** Possible types of storage migrators. */
public enum EStorageMigratorType {
	/** A global storage migrator. */
	GLOBAL,

	/** A project storage migrator. */
	PROJECT
}
