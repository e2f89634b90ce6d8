package org.solmerio.engine.persistence.store.branched;

import com.google.common.hash.HashCode;

import java.util.List;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** Store that provides hashes of its values, so that changed values can be detected without comparing them. */
public interface IHashingStore extends IStore {

	/** The hash of a missing value. */
	HashCode NULL = HashCode.fromBytes(new byte[16]);

	/** Returns the hash of the value stored for the key, or {@link #NULL} if there is none. */
	HashCode getHash(byte[] key) throws StorageException;

	/** Returns the hashes of the values for the keys, index for index. */
	List<HashCode> getHash(List<byte[]> keys) throws StorageException;

	/** Returns the hash of the given value. */
	HashCode calculateHash(byte[] value);
}
