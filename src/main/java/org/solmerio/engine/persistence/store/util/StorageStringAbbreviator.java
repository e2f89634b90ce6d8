package org.solmerio.engine.persistence.store.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

/**
 * Replaces strings by integer abbreviations that are persisted in a store, so that keys and values that repeat long
 * strings (such as uniform paths) stay short. Each string gets a new number on first use; the mapping never changes.
 * Mappings are cached in a JVM-wide cache shared by all abbreviators.
 */
public class StorageStringAbbreviator {

	/** Maximum size of the shared cache in MB. */
	private static final long MAXIMUM_CACHE_SIZE_BYTES = Long
			.getLong("com.melnevo.storage-abbreviation-cache-size-mb", 64) * 1024 * 1024;

	/** Key prefix of the entries from string to abbreviation. */
	private static final byte STRING_PREFIX = 's';

	/** Key prefix of the entries from abbreviation to string. */
	private static final byte ABBREVIATION_PREFIX = 'a';

	/** Key of the next free abbreviation. */
	private static final byte[] NEXT_ABBREVIATION_KEY = { '#' };

	/** Estimated size of the cached mappings. */
	private static final AtomicLong ESTIMATED_CACHE_SIZE_BYTES = new AtomicLong();

	/** Number of cache hits. */
	private static final AtomicLong CACHE_HITS = new AtomicLong();

	/** Number of cache misses. */
	private static final AtomicLong CACHE_MISSES = new AtomicLong();

	/** The shared cache, keyed by {@link CacheKey}. */
	private static final Cache<CacheKey, Object> CACHE = CacheBuilder.newBuilder()
			.maximumWeight(MAXIMUM_CACHE_SIZE_BYTES).weigher((CacheKey key, Object value) -> key.estimateSize())
			.removalListener(notification -> ESTIMATED_CACHE_SIZE_BYTES
					.addAndGet(-notification.getKey().estimateSize()))
			.build();

	/** The store holding the mappings. */
	private final IStore store;

	/** Constructor. */
	public StorageStringAbbreviator(IStore store) {
		this.store = store;
	}

	/** Returns the abbreviation of the string, creating one if needed. */
	public int abbreviate(String string) throws StorageException {
		return buildAbbreviationMap(List.of(string)).get(string);
	}

	/** Returns the abbreviations of the strings, in the same order. */
	public List<Integer> abbreviate(List<String> strings) throws StorageException {
		Map<String, Integer> abbreviations = buildAbbreviationMap(strings);
		List<Integer> result = new ArrayList<>(strings.size());
		for (String string : strings) {
			result.add(abbreviations.get(string));
		}
		return result;
	}

	/** Returns a map from each of the strings to its abbreviation, creating abbreviations as needed. */
	public Map<String, Integer> buildAbbreviationMap(Collection<String> strings) throws StorageException {
		Map<String, Integer> result = new HashMap<>();
		List<String> missing = new ArrayList<>();
		for (String string : new LinkedHashSet<>(strings)) {
			Object cached = lookupCache(new CacheKey(store, string));
			if (cached == null) {
				missing.add(string);
			} else {
				result.put(string, (Integer) cached);
			}
		}
		if (missing.isEmpty()) {
			return result;
		}

		Lock lock = store.obtainLock("string-abbreviation");
		lock.lock();
		try {
			List<byte[]> values = store.get(createStringKeys(missing));
			PairList<byte[], byte[]> newEntries = new PairList<>();
			int next = readNextAbbreviation();
			for (int i = 0; i < missing.size(); i++) {
				String string = missing.get(i);
				int abbreviation;
				if (values.get(i) == null) {
					abbreviation = next++;
					newEntries.add(createStringKey(string), intToBytes(abbreviation));
					newEntries.add(createAbbreviationKey(abbreviation), string.getBytes(StandardCharsets.UTF_8));
				} else {
					abbreviation = ByteBuffer.wrap(values.get(i)).getInt();
				}
				result.put(string, abbreviation);
			}
			if (!newEntries.isEmpty()) {
				newEntries.add(NEXT_ABBREVIATION_KEY, intToBytes(next));
				store.put(newEntries);
			}
			for (String string : missing) {
				cache(new CacheKey(store, string), result.get(string));
			}
		} finally {
			lock.unlock();
		}
		return result;
	}

	/** Returns the string for the abbreviation. */
	public String unabbreviate(int abbreviation) throws StorageException {
		return buildUnabbreviationMap(Set.of(abbreviation)).get(abbreviation);
	}

	/** Returns a map from each of the abbreviations to its string. Fails for unknown abbreviations. */
	public Map<Integer, String> buildUnabbreviationMap(Set<Integer> abbreviations) throws StorageException {
		Map<Integer, String> result = new HashMap<>();
		List<Integer> missing = new ArrayList<>();
		for (Integer abbreviation : abbreviations) {
			Object cached = lookupCache(new CacheKey(store, abbreviation));
			if (cached == null) {
				missing.add(abbreviation);
			} else {
				result.put(abbreviation, (String) cached);
			}
		}
		List<byte[]> keys = new ArrayList<>(missing.size());
		for (Integer abbreviation : missing) {
			keys.add(createAbbreviationKey(abbreviation));
		}
		List<byte[]> values = store.get(keys);
		for (int i = 0; i < missing.size(); i++) {
			if (values.get(i) == null) {
				throw new StorageException("Unknown string abbreviation " + missing.get(i));
			}
			String string = new String(values.get(i), StandardCharsets.UTF_8);
			result.put(missing.get(i), string);
			cache(new CacheKey(store, missing.get(i)), string);
		}
		return result;
	}

	/** Reads the next free abbreviation from the store. */
	private int readNextAbbreviation() throws StorageException {
		byte[] value = store.get(NEXT_ABBREVIATION_KEY);
		if (value == null) {
			return 0;
		}
		return ByteBuffer.wrap(value).getInt();
	}

	/** Creates the keys of the entries from string to abbreviation. */
	private static List<byte[]> createStringKeys(List<String> strings) {
		List<byte[]> keys = new ArrayList<>(strings.size());
		for (String string : strings) {
			keys.add(createStringKey(string));
		}
		return keys;
	}

	/** Creates the key of the entry from string to abbreviation. */
	private static byte[] createStringKey(String string) {
		byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
		return ByteBuffer.allocate(bytes.length + 1).put(STRING_PREFIX).put(bytes).array();
	}

	/** Creates the key of the entry from abbreviation to string. */
	private static byte[] createAbbreviationKey(int abbreviation) {
		return ByteBuffer.allocate(5).put(ABBREVIATION_PREFIX).putInt(abbreviation).array();
	}

	/** Returns the four bytes of the value. */
	private static byte[] intToBytes(int value) {
		return ByteBuffer.allocate(4).putInt(value).array();
	}

	/** Looks up the cache and counts the hit or miss. */
	private static Object lookupCache(CacheKey key) {
		Object value = CACHE.getIfPresent(key);
		if (value == null) {
			CACHE_MISSES.incrementAndGet();
		} else {
			CACHE_HITS.incrementAndGet();
		}
		return value;
	}

	/** Adds a mapping to the cache. */
	private static void cache(CacheKey key, Object value) {
		ESTIMATED_CACHE_SIZE_BYTES.addAndGet(key.estimateSize());
		CACHE.put(key, value);
	}

	/** Returns the number of cache hits. */
	public static long getCacheHits() {
		return CACHE_HITS.get();
	}

	/** Returns the number of cache misses. */
	public static long getCacheMisses() {
		return CACHE_MISSES.get();
	}

	/** Returns the estimated memory used by the cache. */
	public static long getEstimatedCacheSizeInBytes() {
		return ESTIMATED_CACHE_SIZE_BYTES.get();
	}

	/** Returns the configured maximum size of the cache. */
	public static long getMaximumCacheSizeInBytes() {
		return MAXIMUM_CACHE_SIZE_BYTES;
	}

	/** Cache key: the store (by identity) and a string or an abbreviation. */
	private record CacheKey(IStore store, Object stringOrAbbreviation) {

		/** Estimates the memory of a cache entry with this key. */
		private int estimateSize() {
			int size = 64;
			if (stringOrAbbreviation instanceof String string) {
				size += 40 + 2 * string.length();
			}
			return size;
		}
	}
}
