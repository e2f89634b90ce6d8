package org.solmerio.engine.service.handler;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.run.scheduling.SchedulingConstants;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.cache.StorageCacheConfiguration;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.authentication.AuthenticationRequestHandler;
import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.engine.service.core.IMelnevoServiceInfo;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.shared.data.User;

/** Implementation of the {@link IMelnevoServiceInfo} interface. */
public class MelnevoServiceInfo implements IMelnevoServiceInfo {

	/**
	 * The optional public ID passed by the service request or determined based on the project storage ID. May be
	 * <code>null</code> if the request is not project-specific, or if the project cannot be resolved.
	 */
	private final PublicProjectId publicId;

	/** The cache configuration for the storage systems */
	private final StorageCacheConfiguration storageCacheConfiguration;

	/** The permissions for this request. */
	private final ServicePermissions permissions;

	/** The global storage system. */
	private final GlobalStorageSystem globalStorageSystem;

	/** The optional internal project ID. */
	private final InternalProjectId internalId;

	/**
	 * The optional authenticated user or <code>null</code> if the call is unauthenticated.
	 */
	private final User user;

	/** Storage system for the specific project, or <code>null</code> if no project was selected. */
	private final CommitResolvingStorageSystem projectStorageSystem;

	/** {@link IndexLayer} for this server */
	private final IndexLayer indexLayer;

	/** The {@link ServerConfiguration} for the current server */
	private final ServerConfiguration serverConfiguration;

	/** The {@link IMessageBroker} for this server */
	private final IMessageBroker messageBroker;

	/** The {@link ILockProvider} used by this service. */
	private final ILockProvider lockProvider;

	/** Whether to write request logs including user IDs */
	private final boolean serviceLogIncludeUsers;

	/** The {@link AuthenticationRequestHandler} of this server */
	private final AuthenticationRequestHandler authenticationRequestHandler;

	/** Constructor. */
	public MelnevoServiceInfo(ServicePermissions permissions, IndexLayer indexLayer, InternalProjectId internalId, PublicProjectId publicId,
			User user, ServerConfiguration serverConfiguration, ILockProvider lockProvider,
			StorageCacheConfiguration storageCacheConfiguration, boolean noProjectStorageSystem, boolean serviceLogIncludeUsers,
			AuthenticationRequestHandler authenticationRequestHandler) throws StorageException {
		this.permissions = permissions;
		this.storageCacheConfiguration = storageCacheConfiguration;
		this.indexLayer = indexLayer;
		// The global storage system is opened per instance and is not passed in by the caller.
		globalStorageSystem = indexLayer.openGlobalStorageSystem();
		this.internalId = internalId;
		this.publicId = publicId;
		this.user = user;
		this.authenticationRequestHandler = authenticationRequestHandler;
		// No project storage is opened when there is no internal ID, when the ID is a maintenance
		// ID, or when the caller asked for none. getProjectStorageSystem() then returns null, so
		// callers must check for it.
		if (internalId == null || SchedulingConstants.isMaintenance(internalId) || noProjectStorageSystem) {
			projectStorageSystem = null;
		} else {
			projectStorageSystem = indexLayer.openProjectStorageSystem(internalId, storageCacheConfiguration);
		}
		this.serverConfiguration = serverConfiguration;
		this.lockProvider = lockProvider;
		// The broker is always taken from the index layer, so a copy uses the broker of the
		// source's index layer.
		this.messageBroker = indexLayer.getMessageBroker();
		this.serviceLogIncludeUsers = serviceLogIncludeUsers;
    }

	/** Copy constructor. */
	public MelnevoServiceInfo(IMelnevoServiceInfo melnevoServiceInfo) throws StorageException {
		// The project storage flag is taken from whether the source holds a storage system, so the
		// copy opens one only if the source had one. That storage system and the global storage
		// system are opened again through the index layer instead of being taken from the source.
		this(melnevoServiceInfo.getPermissions(), melnevoServiceInfo.getIndexLayer(), melnevoServiceInfo.getInternalId(),
				melnevoServiceInfo.getPrimaryPublicId(), melnevoServiceInfo.getUser(), melnevoServiceInfo.getServerConfiguration(),
				melnevoServiceInfo.getLockProvider(), melnevoServiceInfo.getStorageCacheConfiguration(),
				melnevoServiceInfo.getProjectStorageSystem() == null, melnevoServiceInfo.isServiceLogIncludeUsers(),
				melnevoServiceInfo.getAuthenticationRequestHandler());
	}

	/** {@inheritDoc} */
	@Override
	public GlobalStorageSystem getGlobalStorageSystem() {
		return globalStorageSystem;
	}

	/** {@inheritDoc} */
	@Override
	public ServicePermissions getPermissions() {
		return permissions;
	}

	/** {@inheritDoc} */
	@Override
	public InternalProjectId getInternalId() {
		return internalId;
	}

	/** {@inheritDoc} */
	@Override
	public PublicProjectId getPrimaryPublicId() {
		return publicId;
	}

	/** {@inheritDoc} */
	@Override
	public User getUser() {
		return user;
	}

	/** {@inheritDoc} */
	@Override
	public CommitResolvingStorageSystem getProjectStorageSystem() {
		return projectStorageSystem;
	}

	/** {@inheritDoc} */
	@Override
	public CommitResolvingStorageSystem getProjectStorageSystem(IProjectId projectId) throws StorageException {
		// Opens storage for any given project with this request's cache configuration, regardless
		// of the project this info was built for.
		return indexLayer.openProjectStorageSystem(projectId, storageCacheConfiguration);
	}

	@Override
	public CommitResolvingStorageSystem getProjectStorageSystem(ProjectInfo project) throws StorageException {
		// Only the internal ID of the given project is used.
		return indexLayer.openProjectStorageSystem(project.getInternalId(), storageCacheConfiguration);
	}

	/** {@inheritDoc} */
	@Override
	public StorageCacheConfiguration getStorageCacheConfiguration() {
		return storageCacheConfiguration;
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

	/** {@inheritDoc} */
	@Override
	public boolean isServiceLogIncludeUsers() {
		return serviceLogIncludeUsers;
	}

	/** {@inheritDoc} */
	@Override
	public AuthenticationRequestHandler getAuthenticationRequestHandler() {
		return authenticationRequestHandler;
	}
}
