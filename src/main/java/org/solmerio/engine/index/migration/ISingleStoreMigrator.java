package org.solmerio.engine.index.migration;

import java.util.Collections;
import java.util.Set;

/** Base interface for migrators that migrate a single store. */
public interface ISingleStoreMigrator extends IStorageMigrator {

	/** Returns the name of the store which is migrated by the migrator. */
	String getStoreName();

	/**
	 * The store names that can also be opened by this migrator. Similar to the main store name,
	 * migration handles these stores as if they represented one single logical data structure.
	 */
	default Set<String> getAdditionalStoreNames() {
		// With the default empty set, the migrator may open only the store from getStoreName.
		return Collections.emptySet();
	}
}
