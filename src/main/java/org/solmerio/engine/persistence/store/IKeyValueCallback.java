package org.solmerio.engine.persistence.store;

/** Callback for the key-value pairs visited by a scan of an {@link IStore}. */
@FunctionalInterface
public interface IKeyValueCallback {

	/**
	 * Called for each visited key-value pair. The value is <code>null</code> for scans that only report keys.
	 */
	void callback(byte[] key, byte[] value);
}
