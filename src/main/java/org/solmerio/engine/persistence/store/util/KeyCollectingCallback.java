package org.solmerio.engine.persistence.store.util;

import java.util.List;

import org.solmerio.engine.persistence.store.IKeyValueCallback;

/** Callback that adds the visited keys to a list. */
public class KeyCollectingCallback implements IKeyValueCallback {

	/** The list the keys are added to. */
	private final List<byte[]> keys;

	/** Constructor. */
	public KeyCollectingCallback(List<byte[]> keys) {
		this.keys = keys;
	}

	@Override
	public synchronized void callback(byte[] key, byte[] value) {
		keys.add(key);
	}
}
