package org.solmerio.engine.service.core;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.ServiceException;

/** A service whose results may be cached by the browser (ETag and max-age). */
public interface ICacheableService extends ISolmeRioService {

	/**
	 * Returns a hash of the content the query would return (used as ETag) or
	 * <code>null</code> if none can be given.
	 */
	String generateContentHash(HttpQuery query) throws StorageException, ServiceException;

	/**
	 * Returns how many seconds the browser may cache the result; zero or less
	 * means no caching.
	 */
	int getMaxCacheSeconds(HttpQuery query) throws StorageException, ServiceException;
}
