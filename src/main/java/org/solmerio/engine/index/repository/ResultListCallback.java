package org.solmerio.engine.index.repository;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Scan callback that deserializes every visited value and collects the results. Values may be reported from several
 * threads.
 *
 * @param <T>
 *            the type of the values
 */
public class ResultListCallback<T> extends ExceptionHandlingKeyValueCallbackBase {

	/** The deserialized values. */
	private final List<T> result = new ArrayList<>();

	/** {@inheritDoc} */
	@Override
	protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
		T deserialized = StorageUtils.deserialize(value);
		synchronized (result) {
			result.add(deserialized);
		}
	}

	/** Returns the collected values, or throws the first exception that occurred during the scan. */
	public List<T> getResultOrThrowException() throws StorageException {
		throwCaughtException();
		return result;
	}
}
