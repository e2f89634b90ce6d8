package org.solmerio.engine.persistence.store.util;

import java.nio.charset.StandardCharsets;
import java.util.Collection;

import org.solmerio.engine.persistence.store.IKeyValueCallback;

/** Callback that adds the visited keys, read as UTF-8 strings, to a collection. */
public class StringKeyCollectingCallback implements IKeyValueCallback {

	/** The collection the keys are added to. */
	private final Collection<String> keys;

	/** Constructor. */
	public StringKeyCollectingCallback(Collection<String> keys) {
		this.keys = keys;
	}

	@Override
	public synchronized void callback(byte[] key, byte[] value) {
		keys.add(new String(key, StandardCharsets.UTF_8));
	}
}
