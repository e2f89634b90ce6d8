/*
 * Request filter that builds the per-request service info and attaches it to the request context
 * through ServiceInfoFactory. It derives the project from the request, reads the authenticated
 * user via AuthenticationFilter, checks the resource method for NoProjectStorageSystem, and
 * derives a cache configuration from ReadCacheEnabled. Request filters with a lower priority value
 * run first, so anything this one reads from the context must be stored by filters with a priority
 * below 1002.
 */
package org.solmerio.engine.service.api.provider;

import jakarta.annotation.Priority;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.ext.Provider;

import java.lang.reflect.GenericDeclaration;
import java.util.Objects;
import java.util.stream.Stream;

import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.persistence.cache.StorageCacheConfiguration;
import org.solmerio.engine.persistence.store.SchemaNotFoundException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.NoProjectStorageSystem;
import org.solmerio.engine.service.api.authentication.AuthenticationFilter;
import org.solmerio.engine.service.api.factory.ServiceInfoFactory;
import org.solmerio.engine.service.api.util.ServiceAnnotationUtils;
import org.solmerio.engine.service.base.ReadCacheEnabled;
import org.solmerio.engine.service.core.IMelnevoServiceInfo;
import org.solmerio.engine.service.handler.IServiceProfiler;
import org.solmerio.engine.service.handler.IStaticServiceContext;
import org.solmerio.engine.service.handler.ServiceLogHandlerUtils;
import org.solmerio.engine.service.shared.data.User;

/**
 * Java REST service provider that attaches service info to the request context.
 */
@Provider
@Priority(1002)
public class ServiceInfoProvider implements ContainerRequestFilter {

	@Context
	private IStaticServiceContext staticServiceContext;

	@Context
	private ResourceInfo resourceInfo;

	@Context
	private IServiceProfiler serviceProfiler;

	@Override
	public void filter(ContainerRequestContext requestContext) {
		// Determined outside the try block so the project id can appear in the not-found message.
		IProjectId projectId = ServiceLogHandlerUtils.determineProject(requestContext);

		try {
			User user = AuthenticationFilter.getUser(requestContext);
			// Only the resource method is inspected for NoProjectStorageSystem, not its class.
			boolean noProjectStorageSystem = ServiceAnnotationUtils
					.getMethodAnnotation(resourceInfo, NoProjectStorageSystem.class).isPresent();
			IMelnevoServiceInfo serviceInfo = staticServiceContext.constructServiceInfo(projectId, user,
					serviceProfiler, buildCacheConfiguration(resourceInfo), noProjectStorageSystem);
			ServiceInfoFactory.attachTo(requestContext, serviceInfo);
		} catch (SchemaNotFoundException e) {
			// A missing schema becomes a 404, and the message doesn't say whether the project is
			// absent or access is denied.
			throw new NotFoundException(
					"Project " + projectId + " doesn't exist or you don’t have the necessary permissions!", e);
		} catch (StorageException e) {
			// Any other storage failure becomes a 500 that carries the storage error message.
			throw new InternalServerErrorException(
					"Could not create service due to storage problems: " + e.getMessage(), e);
		}
	}

	/**
	 * The method is checked before the class, so a ReadCacheEnabled on the method wins over one on
	 * the class. With neither present, caching is off (NO_CACHING). When one is found, both cache
	 * flags are enabled and the maximum store cache size is taken from the annotation.
	 */
	private static StorageCacheConfiguration buildCacheConfiguration(ResourceInfo resourceInfo) {
		return Stream.<GenericDeclaration> of(resourceInfo.getResourceMethod(), resourceInfo.getResourceClass())
				.map(info -> info.getAnnotation(ReadCacheEnabled.class)).filter(Objects::nonNull).findFirst()
				.map(readCacheEnabled -> new StorageCacheConfiguration(true, true,
						readCacheEnabled.maximumStoreCacheSize()))
				.orElse(StorageCacheConfiguration.NO_CACHING);
	}
}
