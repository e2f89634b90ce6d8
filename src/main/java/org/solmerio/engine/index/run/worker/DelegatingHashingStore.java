package org.solmerio.engine.index.run.worker;

import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStore;
import org.solmerio.engine.persistence.store.branched.IHashingStore;

/**
 * Provides the hashes of the values of a store that does not keep hashes itself by hashing the
 * values read from it. The hash of a missing value is {@link IHashingStore#NULL}.
 */
public class DelegatingHashingStore extends DelegatingStore implements IHashingStore {

	/** The hash function used for the values. */
	private static final HashFunction HASH_FUNCTION = Hashing.murmur3_128();

	/** Constructor. */
	public DelegatingHashingStore(IStore delegate) {
		super(delegate);
	}

	/** Returns the hash of the value, or {@link IHashingStore#NULL} for a missing value. */
	private HashCode hash(byte[] value) {
		if (value == null) {
			return IHashingStore.NULL;
		}
		return calculateHash(value);
	}

	/** {@inheritDoc} */
	@Override
	public HashCode calculateHash(byte[] value) {
		return HASH_FUNCTION.hashBytes(value);
	}

	/** {@inheritDoc} */
	@Override
	public HashCode getHash(byte[] key) throws StorageException {
		return hash(get(key));
	}

	/** {@inheritDoc} */
	@Override
	public List<HashCode> getHash(List<byte[]> keys) throws StorageException {
		List<HashCode> hashes = new ArrayList<>();
		for (byte[] value : get(keys)) {
			hashes.add(hash(value));
		}
		return hashes;
	}
}
