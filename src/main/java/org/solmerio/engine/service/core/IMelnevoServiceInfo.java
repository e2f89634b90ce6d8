package org.solmerio.engine.service.core;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.cache.StorageCacheConfiguration;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.authentication.AuthenticationRequestHandler;
import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.shared.data.User;

/**
 * Information available to a service during one request: the user, the
 * permissions, the project and the storage systems.
 */
public interface IMelnevoServiceInfo extends IStorageInfo {

	/** Returns the permissions for the service or project. */
	ServicePermissions getPermissions();

	/** Returns the user of the request or <code>null</code> if unauthenticated. */
	User getUser();

	/**
	 * Returns the project storage for the project of the request. May be
	 * <code>null</code> outside of a project context.
	 */
	@Override
	CommitResolvingStorageSystem getProjectStorageSystem();

	/** Returns the project storage for a given project. */
	CommitResolvingStorageSystem getProjectStorageSystem(IProjectId projectId) throws StorageException;

	/** Returns the project storage for a given project. */
	CommitResolvingStorageSystem getProjectStorageSystem(ProjectInfo project) throws StorageException;

	/** Returns the cache configuration used for the storage systems. */
	StorageCacheConfiguration getStorageCacheConfiguration();

	/** Returns the index layer. */
	IndexLayer getIndexLayer();

	/** Returns the server wide configuration. */
	ServerConfiguration getServerConfiguration();

	/** Returns the message broker. */
	IMessageBroker getMessageBroker();

	/** Returns the lock provider. */
	ILockProvider getLockProvider();

	/** Returns whether service logs include the user names. */
	boolean isServiceLogIncludeUsers();

	/** Returns the authentication request handler. */
	AuthenticationRequestHandler getAuthenticationRequestHandler();
}
