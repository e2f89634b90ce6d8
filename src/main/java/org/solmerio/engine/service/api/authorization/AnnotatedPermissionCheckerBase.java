package org.solmerio.engine.service.api.authorization;

import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.UriInfo;

import java.lang.annotation.Annotation;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.util.ServiceAnnotationUtils;
import org.solmerio.engine.service.core.IMelnevoServiceInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * This class can be derived to create custom permission checks based on the
 * position inside the URI and or any additional annotation that can be checked
 * against the given request's context.
 */
public abstract class AnnotatedPermissionCheckerBase<T extends Annotation> {

	/** The class of the annotation to check. */
	private final Class<T> annotationClass;

	/** The endpoint to be called. */
	protected ResourceInfo resourceInfo;

	/** The endpoint's URI. */
	protected UriInfo uriInfo;

	/** The service info */
	protected IMelnevoServiceInfo serviceInfo;

	/**
	 * Create a new, empty checker with the given annotation.
	 */
	protected AnnotatedPermissionCheckerBase(Class<T> annotationClass) {
		this.annotationClass = annotationClass;
	}

	/**
	 * Stores the request state in fields that are overwritten on every call, so subclasses read
	 * them only inside checkPermission of the current call. If the method lacks the annotation,
	 * nothing is checked and the request passes this checker.
	 */
	public void check(ResourceInfo resourceInfo, UriInfo uriInfo, IMelnevoServiceInfo serviceInfo)
			throws StorageException {
		// These assignments must come before checkPermission, which reads the fields.
		this.resourceInfo = resourceInfo;
		this.uriInfo = uriInfo;
		this.serviceInfo = serviceInfo;

		Optional<T> annotation = ServiceAnnotationUtils.getMethodAnnotation(resourceInfo, annotationClass);
		if (annotation.isPresent()) {
			checkPermission(annotation.get());
		}
	}

	/**
	 * Subclasses implement this method to verify the user permissions and raise an
	 * exception if the client lacks proper permissions.
	 */
	protected abstract void checkPermission(T annotation) throws StorageException;

	/**
	 * Extracts path or query parameters from the request. Exactly one of
	 * pathParameterName or queryParameterName must be non-empty; the non-empty
	 * one is the name of the parameter to read.
	 */
	protected List<String> getPathOrQueryParameters(String pathParameterName, String queryParameterName) {
		// Fails when both names are empty or both are set. For example, ("project", "") reads the
		// path parameter "project".
		CCSMAssert.isTrue(pathParameterName.isEmpty() ^ queryParameterName.isEmpty(),
				"Either a path or a query parameter must be given to check permissions on.");

		if (!pathParameterName.isEmpty()) {
			MultivaluedMap<String, String> pathParameters = uriInfo.getPathParameters();
			if (pathParameters.containsKey(pathParameterName)) {
				// Returns every value stored under that name, so the list may hold several
				// entries.
				return pathParameters.get(pathParameterName);
			}
			// A missing parameter means the annotation does not match the endpoint, so it yields a
			// 500 rather than a 403 or 404.
			throw new InternalServerErrorException(
					"REST endpoint does not contain a " + pathParameterName + " path parameter.");
		} else {
			MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
			if (queryParameters.containsKey(queryParameterName)) {
				return queryParameters.get(queryParameterName);
			}
			throw new InternalServerErrorException(
					"REST endpoint does not contain a " + queryParameterName + " query parameter.");
		}
	}
}
