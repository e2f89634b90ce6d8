package org.solmerio.engine.persistence.store.util;

import java.util.HashMap;
import java.util.Map;

/** Assigns IDs to storage system names that are unique within this JVM. */
public class StorageSystemIdManager {

	/** The singleton instance. */
	private static final StorageSystemIdManager INSTANCE = new StorageSystemIdManager();

	/** The IDs by storage system name. */
	private final Map<String, Integer> idsByName = new HashMap<>();

	/** The next ID to assign. */
	private int nextId = 0;

	/** Returns the singleton instance. */
	public static StorageSystemIdManager getInstance() {
		return INSTANCE;
	}

	/** Returns the ID of the storage system, assigning a new one on first use. */
	public synchronized int getOrCreateId(String storageSystemName) {
		return idsByName.computeIfAbsent(storageSystemName, name -> nextId++);
	}

	/** Forgets the ID of the removed storage system; a storage system of the same name later gets a new ID. */
	public synchronized void removeStorageSystem(String storageSystemName) {
		idsByName.remove(storageSystemName);
	}
}
