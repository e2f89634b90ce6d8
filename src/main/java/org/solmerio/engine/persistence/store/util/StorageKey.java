package org.solmerio.engine.persistence.store.util;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** A store key that can be used in hash-based collections (compared by content). */
public class StorageKey implements Comparable<StorageKey>, Serializable {

	/** Version for serialization (keys are part of the stored deltas). */
	private static final long serialVersionUID = 1L;

	/** The key bytes. */
	private final byte[] key;

	/** Constructor. */
	public StorageKey(byte[] key) {
		this.key = key;
	}

	/** Constructor for a key given as string (stored as UTF-8). */
	public StorageKey(String key) {
		this(key.getBytes(StandardCharsets.UTF_8));
	}

	/** Returns the key bytes. */
	public byte[] getKey() {
		return key;
	}

	/** Returns the key read as UTF-8 string. */
	public String getAsString() {
		return new String(key, StandardCharsets.UTF_8);
	}

	/** Orders keys like the stores do (unsigned lexicographic). */
	@Override
	public int compareTo(StorageKey other) {
		return Arrays.compareUnsigned(key, other.key);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof StorageKey storageKey && Arrays.equals(key, storageKey.key);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(key);
	}

	@Override
	public String toString() {
		return getAsString();
	}
}
