package org.solmerio.engine.index.core;

import com.google.common.annotations.VisibleForTesting;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Stored branched and compressed under INDEX_NAME; all lookup behaviour comes from
 * PathLookupIndexBase.
 */
@Index(name = PathLookupIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class PathLookupIndex extends PathLookupIndexBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Name of the index. */
	public static final String INDEX_NAME = "path-lookup";

	/** Constructor. */
	public PathLookupIndex(IStore store) {
		super(store);
	}

	/**
	 * Creates a new PathLookupIndex with the given store and path suffix size ratio threshold.
	 * <p>
	 * NOTE: This method is intended for testing purposes only.
	 */
	@VisibleForTesting
	PathLookupIndex(IStore store, double pathSuffixSizeRatioThreshold) {
		super(store, pathSuffixSizeRatioThreshold);
	}

	// Same message as the base method, but logged through this class's own logger, so the log
	// names PathLookupIndex.
	@Override
	protected void warnNotFound(String path) {
		LOGGER.warn("Could not find a matching uniform path for: " + path);
	}
}
