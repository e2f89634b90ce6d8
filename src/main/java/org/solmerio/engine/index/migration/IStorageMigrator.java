package org.solmerio.engine.index.migration;

import org.atteo.classindex.IndexSubclasses;

/** Common interface for storage migrators. */
@IndexSubclasses
public interface IStorageMigrator {

	/** Returns the storage system version for which this migrator is meant to run. */
	EStorageSystemVersion getVersion();

	/** Returns the type of migrator. */
	EStorageMigratorType getType();
}
