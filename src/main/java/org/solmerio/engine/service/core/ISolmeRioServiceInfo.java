package org.solmerio.engine.service.core;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.authentication.AuthenticationRequestHandler;
import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.shared.data.User;

/**
 * This interface provides basic services to other interfaces and classes
 * handling service request
 */
public interface ISolmeRioServiceInfo extends IStorageInfo {

	/** Returns global storage system */
	@Override
	GlobalStorageSystem getGlobalStorageSystem();

	/** Returns the name of the project. Can be null. */
	String getProjectId();

	/** Returns the permissions for the service or project. */
	ServicePermissions getPermissions();

	/** Returns the user associated with the session request */
	User getUser();

	/**
	 * Returns the project storage for the project provided in the interface
	 * information.
	 * 
	 * @return May be null, if method has been called outside of a project
	 *         context
	 */
	@Override
	CommitResolvingStorageSystem getProjectStorageSystem();

	/** Returns the project storage for a given project. */
	CommitResolvingStorageSystem getProjectStorageSystem(String projectId) throws StorageException;

	/** Returns the project storage for a given project. */
	CommitResolvingStorageSystem getProjectStorageSystem(ProjectInfo project) throws StorageException;

	/** Accessor for the index layer. */
	IndexLayer getIndexLayer();

	/** Accessor for the server wide configuration */
	ServerConfiguration getServerConfiguration();

	/** Returns the message broker */
	IMessageBroker getMessageBroker();

	/** Returns the lock provider */
	ILockProvider getLockProvider();

	/** Should we log users in service logging? */
    boolean isServiceLogIncludeUsers();

	/** Returns the authentication request handler. */
	AuthenticationRequestHandler getAuthenticationRequestHandler();

}
