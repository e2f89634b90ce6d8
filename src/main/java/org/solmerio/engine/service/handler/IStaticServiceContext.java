package org.solmerio.engine.service.handler;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.persistence.cache.StorageCacheConfiguration;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.authentication.AuthenticationRequestHandler;
import org.solmerio.engine.service.authentication.SsoRedirectionHandler;
import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.engine.service.core.IMelnevoServiceInfo;
import org.solmerio.engine.service.shared.data.User;

/**
 * The context shared by all requests of one server: the index layer, the
 * configuration and the handlers that live as long as the server.
 */
public interface IStaticServiceContext {

	/**
	 * Creates the service info for a request of the given user to the given
	 * project (which may be <code>null</code> for global requests).
	 */
	IMelnevoServiceInfo constructServiceInfo(IProjectId projectId, User user, IServiceProfiler profilingSupport,
			StorageCacheConfiguration cacheConfiguration, boolean noProjectStorageSystem) throws StorageException;

	/** Returns the authentication request handler. */
	AuthenticationRequestHandler getAuthenticationRequestHandler();

	/** Returns the handler for SSO redirection. */
	SsoRedirectionHandler getSsoRedirectionHandler();

	/** Returns the recorder of the request statistics. */
	ServiceStatisticsRecorder getServiceStatisticsRecorder();

	/** Returns the server configuration. */
	ServerConfiguration getServerConfiguration();

	/** Returns the index layer. */
	IndexLayer getIndexLayer();

	/** Returns the meta index. */
	MetaIndex getMetaIndex();

	/** Returns the project index. */
	ProjectIndex getProjectIndex();
}
