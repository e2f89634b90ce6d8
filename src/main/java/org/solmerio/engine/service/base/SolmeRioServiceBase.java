package org.solmerio.engine.service.base;

import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.IMelnevoServiceInfo;
import org.solmerio.engine.service.core.ISolmeRioService;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.shared.data.User;

/** Base class for services of the legacy service framework. */
public abstract class SolmeRioServiceBase implements ISolmeRioService {

	/** The information of the current request. */
	private IMelnevoServiceInfo serviceInfo;

	/** {@inheritDoc} */
	@Override
	public void init(IMelnevoServiceInfo serviceInfo) {
		this.serviceInfo = serviceInfo;
	}

	/** Returns the information of the current request. */
	protected IMelnevoServiceInfo getServiceInfo() {
		return serviceInfo;
	}

	/** Returns the permissions of the current user. */
	protected ServicePermissions getPermissions() {
		return serviceInfo.getPermissions();
	}

	/** Returns the user of the current request. */
	protected User getUser() {
		return serviceInfo.getUser();
	}

	/** Opens a global index with the given history access option (may be null). */
	protected <T extends IGlobalIndex> T openGlobalIndex(Class<T> indexClass, HistoryAccessOption historyAccessOption)
			throws StorageException {
		return serviceInfo.getGlobalStorageSystem().openGlobalIndex(indexClass, historyAccessOption);
	}
}
