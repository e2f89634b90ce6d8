package org.solmerio.engine.persistence.index;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.lib.commons.string.StringUtils;

/** Value index with string values, stored as UTF-8 bytes. */
public class StringIndex extends ValueIndexBase<String> {

	/** Constructor. */
	public StringIndex(IStore store) {
		super(store);
	}

	/** {@inheritDoc} */
	@Override
	protected byte[] valueToBytes(String value) {
		return StringUtils.stringToBytes(value);
	}

	/** {@inheritDoc} */
	@Override
	protected String bytesToValue(byte[] bytes) {
		return StringUtils.bytesToString(bytes);
	}
}
