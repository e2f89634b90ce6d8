package org.solmerio.engine.persistence.store.util;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.StoreBase;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Store that keeps its entries in a separate key space (partition) of another store: each key is prefixed with the
 * partition name and a zero byte, so several partitions can share one store.
 */
public class DelegatingPartitionStore extends StoreBase {

	/** The store holding all partitions. */
	private final IStore delegate;

	/** The partition name. */
	private final String partition;

	/** The prefix of all keys of this partition. */
	private final byte[] keyPrefix;

	/** Constructor. */
	public DelegatingPartitionStore(IStore delegate, String partition) {
		this.delegate = delegate;
		this.partition = partition;
		byte[] name = partition.getBytes(StandardCharsets.UTF_8);
		this.keyPrefix = Arrays.copyOf(name, name.length + 1);
	}

	/** Returns the store holding all partitions. */
	public IStore getBaseStore() {
		return delegate;
	}

	/** Returns the key in the delegate store. */
	private byte[] toDelegateKey(byte[] key) {
		byte[] result = Arrays.copyOf(keyPrefix, keyPrefix.length + key.length);
		System.arraycopy(key, 0, result, keyPrefix.length, key.length);
		return result;
	}

	/** Returns the keys in the delegate store. */
	private List<byte[]> toDelegateKeys(List<byte[]> keys) {
		List<byte[]> result = new ArrayList<>(keys.size());
		for (byte[] key : keys) {
			result.add(toDelegateKey(key));
		}
		return result;
	}

	@Override
	public byte[] get(byte[] key) throws StorageException {
		return delegate.get(toDelegateKey(key));
	}

	@Override
	public List<byte[]> get(List<byte[]> keys) throws StorageException {
		return delegate.get(toDelegateKeys(keys));
	}

	@Override
	public void put(byte[] key, byte[] value) throws StorageException {
		delegate.put(toDelegateKey(key), value);
	}

	@Override
	public void put(PairList<byte[], byte[]> keysValues) throws StorageException {
		delegate.put(keysValues.mapFirst(this::toDelegateKey));
	}

	@Override
	public void remove(byte[] key) throws StorageException {
		delegate.remove(toDelegateKey(key));
	}

	@Override
	public void remove(List<byte[]> keys) throws StorageException {
		delegate.remove(toDelegateKeys(keys));
	}

	@Override
	public void removeByPrefix(byte[] prefix) throws StorageException {
		delegate.removeByPrefix(toDelegateKey(prefix));
	}

	@Override
	public void scan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException {
		delegate.scan(toDelegateBegin(beginKey), toDelegateEnd(endKey), stripPrefix(callback));
	}

	@Override
	public void scanKeys(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException {
		delegate.scanKeys(toDelegateBegin(beginKey), toDelegateEnd(endKey), stripPrefix(callback));
	}

	/** Returns the begin key in the delegate; an open begin is the start of the partition. */
	private byte[] toDelegateBegin(byte[] beginKey) {
		if (beginKey == null) {
			return keyPrefix;
		}
		return toDelegateKey(beginKey);
	}

	/** Returns the end key in the delegate; an open end is the end of the partition. */
	private byte[] toDelegateEnd(byte[] endKey) {
		if (endKey == null) {
			return StorageUtils.getPrefixEnd(keyPrefix);
		}
		return toDelegateKey(endKey);
	}

	/** Returns a callback that passes the keys without the partition prefix to the given callback. */
	private IKeyValueCallback stripPrefix(IKeyValueCallback callback) {
		return (key, value) -> callback.callback(Arrays.copyOfRange(key, keyPrefix.length, key.length), value);
	}

	@Override
	public Lock obtainLock(String suffix) {
		return delegate.obtainLock(partition + "/" + suffix);
	}
}
