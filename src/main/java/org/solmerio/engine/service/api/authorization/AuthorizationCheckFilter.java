package org.solmerio.engine.service.api.authorization;

import jakarta.annotation.Priority;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.Priorities;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.UriInfo;

import java.util.ArrayList;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.IMelnevoServiceInfo;

/**
 * Per-resource, per-method request filter which is called after the matching
 * resource and method handler has been identified, but before any content is
 * processed. This allows us to efficiently check authorization based on the
 * request.
 */
@Priority(Priorities.AUTHORIZATION)
public class AuthorizationCheckFilter implements ContainerRequestFilter {

	/** Injected service info. */
	@Context
	private IMelnevoServiceInfo serviceInfo;

	/** Injected resource info. */
	@Context
	private ResourceInfo resourceInfo;

	/** Injected URI info. */
	@Context
	private UriInfo uriInfo;

	/** List of all registered permission checkers. */
	private final ArrayList<AnnotatedPermissionCheckerBase> permissionCheckers;

	/**
	 * Create a new filter with all known permission checkers.
	 */
	public AuthorizationCheckFilter() {
		// Checkers run in insertion order and the first failing one ends the request. Reordering
		// them changes which exception a client sees when several annotations would fail.
		permissionCheckers = new ArrayList<>();

		// add any new permission checkers here.
		permissionCheckers.add(new ProjectPermissionChecker());
		permissionCheckers.add(new GlobalPermissionChecker());
		permissionCheckers.add(new UserPermissionChecker());
		permissionCheckers.add(new BasicPermissionChecker());
		permissionCheckers.add(new ComplexPermissionChecker());
	}

	@Override
	public void filter(ContainerRequestContext requestContext) {
		try {
			// Every checker runs. Each one skips methods without its own annotation, so an
			// endpoint carrying several annotations must pass all of them.
			for (AnnotatedPermissionCheckerBase permissionChecker : permissionCheckers) {
				permissionChecker.check(resourceInfo, uriInfo, serviceInfo);
			}
		} catch (StorageException e) {
			// Storage failures become a 500 response, not a permission denial.
			throw new InternalServerErrorException(e);
		}
	}
}
