/*
 * Holds per-request service context and opens storage in its constructor: the global storage
 * system always, and the project storage system only when a usable project name is given.
 * Permissions, user, configuration, lock provider and authentication handler are stored as passed
 * in, while the message broker comes from the index layer. The no-argument storage getter returns
 * the storage opened at construction. The overloads taking a project open storage again on every
 * call, using the same readCaching flag.
 */
package org.solmerio.engine.service.handler;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.run.scheduling.SchedulingConstants;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.authentication.AuthenticationRequestHandler;
import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.shared.data.User;

/** ISolmeRioServiceInfo implementation. */
public class SolmeRioServiceInfo implements ISolmeRioServiceInfo {

	/** Permissions */
	private final ServicePermissions permissions;

	/** Global storage. */
	private final SchemaAwareStorageSystem globalStorageSystem;

	/** See {@link ISolmeRioServiceInfo#getProjectId()} */
	private final String projectName;

	/** the user attached to the session request */
	private final User user;

	/** Project storage. */
	private final CommitResolvingStorageSystem projectStorageSystem;

	/** Index layer. */
	private final IndexLayer indexLayer;

	/** Read only or writable? */
	private final boolean readCaching;

	/** Server configuration. */
	private final ServerConfiguration serverConfiguration;

	/** Message broker */
	private final IMessageBroker messageBroker;

	/** Lock provider */
	private final ILockProvider lockProvider;

	/** Should we log users in service logging? */
	private final boolean isServiceLogIncludeUsers;

	/** AuthenticationRequestHandler (Authentication Method) */
	private final AuthenticationRequestHandler authenticationRequestHandler;

	/** Constructor. */
	public SolmeRioServiceInfo(ServicePermissions permissions, IndexLayer indexLayer,
			String projectName, User user, ServerConfiguration serverConfiguration,
			ILockProvider lockProvider, boolean readCaching,
			boolean noProjectStorageSystem, boolean isServiceLogIncludeUsers,
			AuthenticationRequestHandler authenticationRequestHandler) throws StorageException {
		this.permissions = permissions;
		this.readCaching = readCaching;
		this.indexLayer = indexLayer;
		// A StorageException from opening global storage propagates out of the constructor. It is
		// opened before any project storage, so a failure here means no project storage is opened
		// either.
		this.globalStorageSystem = this.indexLayer.openGlobalStorageSystem();
		this.projectName = projectName;
		this.user = user;
		this.authenticationRequestHandler = authenticationRequestHandler;

		// A null name, a maintenance project or the noProjectStorageSystem flag each leave project
		// storage null. In that case getProjectStorageSystem() returns null rather than throwing.
		if (projectName == null || SchedulingConstants.isMaintenance(projectName)
				|| noProjectStorageSystem) {
			this.projectStorageSystem = null;
		} else {
			// readCaching is forwarded here and is reused by the per-project overloads, so every
			// storage opened through this object shares that setting.
			this.projectStorageSystem = this.indexLayer
					.openProjectStorageSystem(projectName, readCaching);
		}
		this.serverConfiguration = serverConfiguration;
		this.lockProvider = lockProvider;
		// The broker is taken from the index layer rather than from a constructor argument.
		this.messageBroker = indexLayer.getMessageBroker();
		this.isServiceLogIncludeUsers = isServiceLogIncludeUsers;
	}

	/** {@inheritDoc} */
	@Override
	public SchemaAwareStorageSystem getGlobalStorageSystem() {
		return globalStorageSystem;
	}

	/** {@inheritDoc} */
	@Override
	public ServicePermissions getPermissions() {
		return permissions;
	}

	/** {@inheritDoc} */
	@Override
	public String getProjectId() {
		return projectName;
	}

	/** {@inheritDoc} */
	@Override
	public User getUser() {
		return user;
	}

	/** {@inheritDoc} */
	@Override
	public CommitResolvingStorageSystem getProjectStorageSystem() {
		// This may be null under the conditions checked in the constructor.
		return projectStorageSystem;
	}

	/** Returns the project storage for a given project. */
	@Override
	public CommitResolvingStorageSystem getProjectStorageSystem(
			String projectName) throws StorageException {
		// Each call opens storage anew without caching, even when the name equals this request's
		// project. It is also not subject to the maintenance or null checks the constructor
		// applies.
		return indexLayer.openProjectStorageSystem(projectName, readCaching);
	}

	/** Returns the project storage for a given project. */
	@Override
	public CommitResolvingStorageSystem getProjectStorageSystem(
			ProjectInfo project) throws StorageException {
		// Only the project's id is used, so this behaves the same as the String overload.
		return indexLayer.openProjectStorageSystem(project.getId(), readCaching);
	}

	/** {@inheritDoc} */
	@Override
	public IndexLayer getIndexLayer() {
		return indexLayer;
	}

	/** {@inheritDoc} */
	@Override
	public ServerConfiguration getServerConfiguration() {
		return serverConfiguration;
	}

	/** {@inheritDoc} */
	@Override
	public ILockProvider getLockProvider() {
		return lockProvider;
	}

	/** {@inheritDoc} */
	@Override
	public IMessageBroker getMessageBroker() {
		return messageBroker;
	}

	@Override
	public boolean isServiceLogIncludeUsers() {
		return isServiceLogIncludeUsers;
	}

	@Override
	public AuthenticationRequestHandler getAuthenticationRequestHandler() {
		return authenticationRequestHandler;
	}

}
