/*
 * Builds the server-wide service context once and then produces per-request service info from it.
 * The constructor opens the global storage system and keeps the meta, user-group, permission and
 * project indexes, along with an authentication handler, an SSO redirection handler and a
 * statistics recorder. constructServiceInfo uses those indexes to compute the user's permissions
 * and resolve the requested project, then packs the result into a MelnevoServiceInfo. Every field
 * is final and shared by all requests, while permissions and project IDs are recomputed on each
 * call.
 */
package org.solmerio.engine.service.handler;

import java.util.Optional;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.cache.StorageCacheConfiguration;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.authentication.AuthenticationRequestHandler;
import org.solmerio.engine.service.authentication.SsoRedirectionHandler;
import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.engine.service.core.IMelnevoServiceInfo;
import org.solmerio.engine.service.index.ProjectUserActivityIndex;
import org.solmerio.engine.service.index.UserAgentsIndex;
import org.solmerio.engine.service.permissions.PermissionCache;
import org.solmerio.engine.service.permissions.PermissionIndex;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.permissions.UserPermissionsProvider;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserLastActivityIndex;

/**
 * Implementation of the {@link IStaticServiceContext} interface. See {@link IStaticServiceContext} for more details.
 */
public class StaticServiceContext implements IStaticServiceContext {

	/** Underlying {@link IndexLayer} for which this information is constructed. */
	private final IndexLayer indexLayer;

	/** The {@link UserGroupIndex} of this server */
	private final UserGroupIndex userGroupIndex;

	/** The {@link PermissionIndex} for this server */
	private final PermissionIndex permissionIndex;

	/** {@link ProjectIndex} for this server */
	private final ProjectIndex projectIndex;

	/** The meta-index. */
	private final MetaIndex metaIndex;

	/** The server configuration */
	private final ServerConfiguration serverConfiguration;

	/** The {@link AuthenticationRequestHandler} of this server */
	private final AuthenticationRequestHandler authenticationRequestHandler;

	/** The {@link SsoRedirectionHandler} of this server */
	private final SsoRedirectionHandler ssoRedirectionHandler;

	/** Used for recording the statistics of all incoming service requests. */
	private final ServiceStatisticsRecorder statisticsRecorder;

	/** {@link ILockProvider} to use in this service. */
	private final ILockProvider lockProvider;

	/** Constructor. */
	public StaticServiceContext(IndexLayer indexLayer, ServerConfiguration serverConfiguration,
			ILockProvider lockProvider) throws StorageException {
		this.indexLayer = indexLayer;

		// The global storage system is only a local here. MelnevoServiceInfo opens its own through
		// the index layer it receives.
		GlobalStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();

		metaIndex = globalStorageSystem.openGlobalIndex(MetaIndex.class);
		userGroupIndex = globalStorageSystem.openGlobalIndex(UserGroupIndex.class);
		permissionIndex = globalStorageSystem.openGlobalIndex(PermissionIndex.class);
		// The project activity index is not kept as a field; only the statistics recorder holds
		// it.
		ProjectUserActivityIndex projectActivityIndex = globalStorageSystem
				.openGlobalIndex(ProjectUserActivityIndex.class);
		projectIndex = globalStorageSystem.openGlobalIndex(ProjectIndex.class);

		this.serverConfiguration = serverConfiguration;

		// The handler receives the port from determinePort and the message broker of the
		// undecorated index layer.
		authenticationRequestHandler = new AuthenticationRequestHandler(globalStorageSystem,
				determinePort(serverConfiguration), serverConfiguration,
				this.indexLayer.getMessageBroker());
		ssoRedirectionHandler = new SsoRedirectionHandler(
				globalStorageSystem.openGlobalIndex(ServerOptionIndex.class));

		// These three indexes feed only the statistics recorder and are not reachable through this
		// context afterwards.
		ServiceLoadIndex loadIndex = globalStorageSystem.openGlobalIndex(ServiceLoadIndex.class);
		UserLastActivityIndex lastActivityIndex = globalStorageSystem.openGlobalIndex(UserLastActivityIndex.class);
		UserAgentsIndex userAgentsIndex = globalStorageSystem
				.openGlobalIndex(UserAgentsIndex.class);
		statisticsRecorder = new ServiceStatisticsRecorder(loadIndex, lastActivityIndex, projectActivityIndex,
				projectIndex, userAgentsIndex);

		this.lockProvider = lockProvider;
	}

	/** Returns the HTTP port, or the HTTPS port if the HTTP port is 0. */
	private static int determinePort(ServerConfiguration serverConfiguration) {
		// For example, an HTTP port of 8080 returns 8080 whatever the HTTPS port is, while an HTTP
		// port of 0 with an HTTPS port of 8443 returns 8443. If both are 0, the result is 0.
		int httpPort = serverConfiguration.getHttpPort();
		if (httpPort == 0) {
			return serverConfiguration.getHttpsPort();
		}
		return httpPort;
	}

	/** {@inheritDoc} */
	@Override
	public IMelnevoServiceInfo constructServiceInfo(IProjectId projectId,
			User user, IServiceProfiler profilingSupport, StorageCacheConfiguration cacheConfiguration, boolean noProjectStorageSystem)
					throws StorageException {
		// A new provider is built on every call, but its permission cache comes from the index
		// layer's cache provider named "__global__".
		UserPermissionsProvider userPermissionsProvider = new UserPermissionsProvider(
				userGroupIndex, permissionIndex, indexLayer.getStorageCacheProvider()
						.getCacheProvider("__global__")
						.getCacheAccess(PermissionCache.class));

		// Permissions receive the projectId exactly as passed, before any resolution, so an
		// unresolvable ID still reaches ServicePermissions.
		ServicePermissions permissions = new ServicePermissions(
				userPermissionsProvider.getUserPermissions(user), projectId,
				projectIndex, permissionIndex);
		PublicProjectId publicProjectId = null;
		InternalProjectId internalProjectId = null;
		// A null projectId, or one that does not resolve, leaves both IDs null, and
		// MelnevoServiceInfo then opens no project storage system.
		if (projectId != null) {
			// Whatever form projectId was given in, both the primary public ID and the internal ID
			// are taken from the resolved ProjectInfo.
			Optional<ProjectInfo> projectInfo = projectIndex.tryResolveProject(projectId);
			if (projectInfo.isPresent()) {
				publicProjectId = projectInfo.get().getPrimaryPublicId();
				internalProjectId = projectInfo.get().getInternalId();
			}
		}

		// The index layer is decorated with the profiler for each request, and MelnevoServiceInfo
		// opens its storage systems through that decorated layer. The flag for including user IDs
		// in logs is read from the server configuration on each call rather than cached.
		return new MelnevoServiceInfo(permissions, indexLayer.decorate(profilingSupport), internalProjectId, publicProjectId, user,
				serverConfiguration, lockProvider, cacheConfiguration, noProjectStorageSystem, serverConfiguration.isServiceLogIncludeUsers(),
				authenticationRequestHandler);
	}

	/** {@inheritDoc} */
	@Override
	public AuthenticationRequestHandler getAuthenticationRequestHandler() {
		return authenticationRequestHandler;
	}

	/** {@inheritDoc} */
	@Override
	public SsoRedirectionHandler getSsoRedirectionHandler() {
		return ssoRedirectionHandler;
	}

	/** {@inheritDoc} */
	@Override
	public ServiceStatisticsRecorder getServiceStatisticsRecorder() {
		// A single recorder instance serves every request built from this context.
		return statisticsRecorder;
	}

	@Override
	public ServerConfiguration getServerConfiguration() {
		return serverConfiguration;
	}

	@Override
	public IndexLayer getIndexLayer() {
		return indexLayer;
	}

	@Override
	public MetaIndex getMetaIndex() {
		return metaIndex;
	}

	@Override
	public ProjectIndex getProjectIndex() {
		// This is the same index that constructServiceInfo uses to resolve project IDs.
		return projectIndex;
	}
}
