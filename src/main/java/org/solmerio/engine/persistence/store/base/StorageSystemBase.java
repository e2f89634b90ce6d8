package org.solmerio.engine.persistence.store.base;

import java.io.File;

import org.solmerio.engine.persistence.store.StorageException;

/** Helpers shared by the storage engines. */
public class StorageSystemBase {

	/** Creates the storage directory if needed and fails if it is not a writable directory. */
	public static void ensureStorageDirectoryExists(File directory) throws StorageException {
		if (!directory.isDirectory() && !directory.mkdirs()) {
			throw new StorageException("Could not create storage directory " + directory.getAbsolutePath());
		}
		if (!directory.canWrite()) {
			throw new StorageException("Storage directory " + directory.getAbsolutePath() + " is not writable");
		}
	}
}
