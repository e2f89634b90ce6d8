package org.solmerio.engine.persistence.index;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/** Value index with long values, stored as 8 bytes. */
public class LongIndex extends ValueIndexBase<Long> {

	/** Constructor. */
	public LongIndex(IStore store) {
		super(store);
	}

	/** {@inheritDoc} */
	@Override
	protected byte[] valueToBytes(Long value) {
		return ByteArrayUtils.longToByteArray(value);
	}

	/** {@inheritDoc} */
	@Override
	protected Long bytesToValue(byte[] bytes) {
		return ByteArrayUtils.byteArrayToLong(bytes);
	}
}
