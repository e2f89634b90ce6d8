package org.solmerio.engine.service.core;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.ServiceException;

/**
 * A service of the legacy service framework. A new instance is created and
 * initialized for every request.
 */
public interface ISolmeRioService {

	/** Initializes the service with the information of the request. */
	void init(IMelnevoServiceInfo serviceInfo);

	/** Processes the query and returns the result. */
	HttpResult process(HttpQuery query) throws StorageException, ServiceException;
}
