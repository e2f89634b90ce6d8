/*
 * Validates permission annotations on each resource method as JAX-RS configures it, skipping the
 * Jersey OPTIONS processor just as AuthServiceFeature does. A method must carry at least one
 * annotation from the fixed set, and any RequiresBasicPermission must name exactly one of its
 * entity path or query parameters. Each violation is logged at fatal level and thrown as an
 * IllegalStateException through reportProblemForResource. The class keeps no state beyond the
 * constant annotation set.
 */
package org.solmerio.engine.service.api.feature;

import jakarta.ws.rs.container.DynamicFeature;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.FeatureContext;
import jakarta.ws.rs.ext.Provider;

import java.lang.annotation.Annotation;
import java.util.Collection;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.service.api.authentication.RequiresNoLogin;
import org.solmerio.engine.service.api.authorization.RequiresBasicPermission;
import org.solmerio.engine.service.api.authorization.RequiresComplexPermission;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.authorization.RequiresUserPermission;
import org.solmerio.engine.service.api.util.ServiceAnnotationUtils;

/**
 * {@link DynamicFeature} that validates the correct setup of the permission-related annotations.
 * The validation runs when the resources are configured, so all services are validated.
 */
@Provider
public class PermissionAnnotationCheckFeature implements DynamicFeature {

	/**
	 * RequiresNoPermission and RequiresNoLogin count as valid declarations, so deliberately open
	 * endpoints still pass the presence check.
	 */
	private static final Collection<Class<? extends Annotation>> PERMISSION_ANNOTATIONS = Set.of(
			RequiresProjectPermission.class, RequiresGlobalPermission.class,
			RequiresUserPermission.class, RequiresBasicPermission.class, RequiresComplexPermission.class,
			RequiresNoPermission.class, RequiresNoLogin.class
	);

	@Override
	public void configure(ResourceInfo resourceInfo, FeatureContext context) {
		if (AuthServiceFeature.isJerseyOptionsMethodProcessor(resourceInfo)) {
			// do not configure OPTIONS
			return;
		}
		boolean hasPermissionAnnotation = false;
		for (Class<? extends Annotation> permissionAnnotation : PERMISSION_ANNOTATIONS) {
			// The |= keeps looping over every annotation instead of stopping at the first hit. One
			// match is enough, and this check does not reject methods that carry several
			// annotations.
			hasPermissionAnnotation |= ServiceAnnotationUtils.getMethodAnnotation(resourceInfo, permissionAnnotation).isPresent();
		}

		if (! hasPermissionAnnotation) {
			throw reportProblemForResource("Service method needs at least one permission annotation: ", resourceInfo);
		}

		// This is reached only after the presence check has passed.
		ensureBasicPermissionSpecifiesAnEntity(resourceInfo);
	}

	private static void ensureBasicPermissionSpecifiesAnEntity(ResourceInfo resourceInfo) {
		Optional<RequiresBasicPermission> basicPermission =
				ServiceAnnotationUtils.getMethodAnnotation(resourceInfo, RequiresBasicPermission.class);

		// The == is true when both parameters are empty or both are set. For example, path
		// "projectId" with an empty query passes, but both empty, or both non-empty, throws.
		if (basicPermission.isPresent() && (basicPermission.get().entityPathParameter().isEmpty()
				== basicPermission.get().entityQueryParameter().isEmpty())) {
			throw reportProblemForResource("Either a path or a query parameter must be given " +
							"to check permissions on at: ", resourceInfo);
		}
	}

	/**
	 * The exception is returned rather than thrown so callers write "throw
	 * reportProblemForResource(...)", which lets the compiler see that control ends there.
	 */
	private static IllegalStateException reportProblemForResource(String message, ResourceInfo resourceInfo) {
		// The resource method's toString, naming its class and signature, is appended so the log
		// shows which endpoint is misconfigured.
		String fullMessage = message + resourceInfo.getResourceMethod();
		LogManager.getLogger().fatal(fullMessage);
		return new IllegalStateException(fullMessage);
	}
}
