package org.solmerio.engine.persistence.index;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BinaryOperator;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for indexes that map string keys to values. Keys are stored as their UTF-8 bytes, values in the form
 * given by {@link #valueToBytes(Object)}. A missing key reads as <code>null</code>.
 */
public abstract class ValueIndexBase<T> extends IndexBase {

	/** Constructor. */
	protected ValueIndexBase(IStore store) {
		super(store);
	}

	/** Converts a value to the bytes stored for it. */
	protected abstract byte[] valueToBytes(T value) throws StorageException;

	/** Converts stored bytes back to the value. */
	protected abstract T bytesToValue(byte[] bytes) throws StorageException;

	/**
	 * Returns whether the key is used for internal bookkeeping and hidden from the listing methods. No key is hidden
	 * by default.
	 */
	protected boolean isHiddenKey(String key) {
		return false;
	}

	/** Converts stored bytes to a value, keeping <code>null</code> for missing entries. */
	private T toValue(byte[] bytes) throws StorageException {
		if (bytes == null) {
			return null;
		}
		return bytesToValue(bytes);
	}

	/** Returns the value for the key or <code>null</code>. */
	public T getValue(String key) throws StorageException {
		return toValue(store.get(StringUtils.stringToBytes(key)));
	}

	/** Returns the values for the keys, index for index (<code>null</code> for missing keys). */
	public List<T> getValues(List<String> keys) throws StorageException {
		return getValues(keys, false);
	}

	/**
	 * Returns the values for the keys, index for index. Missing keys give <code>null</code>, or a
	 * {@link StorageException} if forceExistence is set.
	 */
	public List<T> getValues(List<String> keys, boolean forceExistence) throws StorageException {
		List<byte[]> rawKeys = new ArrayList<>(keys.size());
		for (String key : keys) {
			rawKeys.add(StringUtils.stringToBytes(key));
		}
		List<byte[]> rawValues = store.get(rawKeys);
		List<T> values = new ArrayList<>(rawValues.size());
		for (int i = 0; i < rawValues.size(); i++) {
			byte[] rawValue = rawValues.get(i);
			if (rawValue == null && forceExistence) {
				throw new StorageException("No value stored for key " + keys.get(i));
			}
			values.add(toValue(rawValue));
		}
		return values;
	}

	/** Returns the values of the keys that exist, by key. */
	public Map<String, T> getValuesByKeys(Collection<String> keys) throws StorageException {
		List<String> keyList = new ArrayList<>(keys);
		List<T> values = getValues(keyList);
		Map<String, T> result = new HashMap<>();
		for (int i = 0; i < keyList.size(); i++) {
			if (values.get(i) != null) {
				result.put(keyList.get(i), values.get(i));
			}
		}
		return result;
	}

	/** Returns all keys and values (hidden keys left out), ordered by key. */
	public PairList<String, T> getAllEntries() throws StorageException {
		return getEntriesStartingWith("");
	}

	/** Returns all keys (hidden keys left out), ordered. */
	public List<String> getAllKeys() throws StorageException {
		List<String> keys = new ArrayList<>();
		store.scanKeys(new byte[0], (key, value) -> {
			String stringKey = StringUtils.bytesToString(key);
			if (!isHiddenKey(stringKey)) {
				synchronized (keys) {
					keys.add(stringKey);
				}
			}
		});
		return keys;
	}

	/** Returns the keys and values of all keys that start with the prefix. */
	public PairList<String, T> getEntriesStartingWith(String prefix) throws StorageException {
		return getEntriesStartingWith(List.of(prefix));
	}

	/** Returns the keys and values of all keys that start with one of the prefixes. */
	public PairList<String, T> getEntriesStartingWith(List<String> prefixes) throws StorageException {
		PairList<String, byte[]> rawEntries = new PairList<>();
		for (String prefix : prefixes) {
			store.scan(StringUtils.stringToBytes(prefix), (key, value) -> {
				String stringKey = StringUtils.bytesToString(key);
				if (!isHiddenKey(stringKey)) {
					synchronized (rawEntries) {
						rawEntries.add(stringKey, value);
					}
				}
			});
		}
		PairList<String, T> entries = new PairList<>(rawEntries.size());
		for (int i = 0; i < rawEntries.size(); i++) {
			entries.add(rawEntries.getFirst(i), bytesToValue(rawEntries.getSecond(i)));
		}
		return entries;
	}

	/** Stores the value for the key. */
	public void setValue(String key, T value) throws StorageException {
		store.put(StringUtils.stringToBytes(key), valueToBytes(value));
	}

	/** Stores all given keys and values. */
	public void setValues(PairList<String, T> keysAndValues) throws StorageException {
		PairList<byte[], byte[]> rawEntries = new PairList<>(keysAndValues.size());
		for (int i = 0; i < keysAndValues.size(); i++) {
			rawEntries.add(StringUtils.stringToBytes(keysAndValues.getFirst(i)),
					valueToBytes(keysAndValues.getSecond(i)));
		}
		store.put(rawEntries);
	}

	/** Stores all given keys and values. */
	public void setValues(Map<String, T> keysAndValues) throws StorageException {
		setValues(PairList.fromMap(keysAndValues));
	}

	/**
	 * Stores the value for the key. If a value is already stored, the result of the merge function (applied to the
	 * stored and the new value) is stored instead.
	 */
	public void setOrMergeValue(String key, T value, BinaryOperator<T> merger) throws StorageException {
		setOrMergeValues(PairList.from(key, value), merger);
	}

	/** Like {@link #setOrMergeValue(String, Object, BinaryOperator)} for all given keys and values. */
	public void setOrMergeValues(PairList<String, T> keysAndValues, BinaryOperator<T> merger)
			throws StorageException {
		List<T> existingValues = getValues(keysAndValues.extractFirstList());
		PairList<String, T> mergedValues = new PairList<>(keysAndValues.size());
		for (int i = 0; i < keysAndValues.size(); i++) {
			T newValue = keysAndValues.getSecond(i);
			T existingValue = existingValues.get(i);
			if (existingValue != null) {
				newValue = merger.apply(existingValue, newValue);
			}
			mergedValues.add(keysAndValues.getFirst(i), newValue);
		}
		setValues(mergedValues);
	}

	/** Removes the value for the key. */
	public void removeValue(String key) throws StorageException {
		store.remove(StringUtils.stringToBytes(key));
	}

	/** Removes the values for all given keys. */
	public void removeValues(Collection<String> keys) throws StorageException {
		List<byte[]> rawKeys = new ArrayList<>(keys.size());
		for (String key : keys) {
			rawKeys.add(StringUtils.stringToBytes(key));
		}
		store.remove(rawKeys);
	}

	/** Removes all entries, hidden ones included. */
	public void removeAllEntries() throws StorageException {
		store.removeByPrefix(new byte[0]);
	}
}
