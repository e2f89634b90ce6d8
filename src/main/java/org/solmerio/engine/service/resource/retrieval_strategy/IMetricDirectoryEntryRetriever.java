package org.solmerio.engine.service.resource.retrieval_strategy;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.persistence.store.StorageException;

/** Reads metric directory entries at one fixed point in history (see {@link IMetricRetrievalStrategy}). */
public interface IMetricDirectoryEntryRetriever {

	/** Returns the entry of the given path (directory or file) or <code>null</code> if there is none. */
	@Nullable
	MetricDirectoryEntry getMetricDirectoryEntry(String uniformPath) throws StorageException;
}
