package org.solmerio.engine.persistence.store.util;

import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class for callbacks whose processing may throw a {@link StorageException}. The first exception is kept, and
 * the entries visited after it are skipped; call {@link #throwCaughtException()} after the scan.
 */
public abstract class ExceptionHandlingKeyValueCallbackBase implements IKeyValueCallback {

	/** The first exception thrown by {@link #callbackWithException(byte[], byte[])}, if any. */
	private StorageException caughtException;

	@Override
	public void callback(byte[] key, byte[] value) {
		if (caughtException != null) {
			return;
		}
		try {
			callbackWithException(key, value);
		} catch (StorageException e) {
			caughtException = e;
		}
	}

	/** Processes a visited entry. */
	protected abstract void callbackWithException(byte[] key, byte[] value) throws StorageException;

	/** Throws the exception caught during the scan, if any. */
	public void throwCaughtException() throws StorageException {
		if (caughtException != null) {
			throw caughtException;
		}
	}
}
