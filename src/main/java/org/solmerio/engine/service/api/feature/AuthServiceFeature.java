package org.solmerio.engine.service.api.feature;

import jakarta.ws.rs.container.DynamicFeature;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.FeatureContext;
import jakarta.ws.rs.ext.Provider;

import java.util.Optional;

import org.solmerio.engine.service.api.authentication.AuthenticationFilter;
import org.solmerio.engine.service.api.authentication.RequiresNoLogin;
import org.solmerio.engine.service.api.authorization.AuthorizationCheckFilter;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.api.util.ServiceAnnotationUtils;
import org.glassfish.jersey.server.wadl.processor.OptionsMethodProcessor;

/**
 * Centrally register all filters that are required to manage authentication and
 * authorization for Melnevo service calls.
 * 
 * Annotate your resource method with {@link RequiresNoLogin} or {@link RequiresNoPermission}
 * to skip the respective checks.
 */
@Provider
public class AuthServiceFeature implements DynamicFeature {

	/** {@inheritDoc} */
	@Override
	public void configure(ResourceInfo resourceInfo, FeatureContext ctx) {
		// OPTIONS resources get neither filter. The same test is repeated in
		// PermissionAnnotationCheckFeature, so both features treat these resources alike.
		if (isJerseyOptionsMethodProcessor(resourceInfo)) {
			// do not configure OPTIONS
			return;
		}

		Optional<RequiresNoLogin> anonymousServiceAnnotation = ServiceAnnotationUtils
				.getMethodAnnotation(resourceInfo, RequiresNoLogin.class);
		// This return also skips the authorization filter below. A @RequiresNoLogin method
		// therefore never gets AuthorizationCheckFilter, even without @RequiresNoPermission.
		if (anonymousServiceAnnotation.isPresent()) {
			// if the caller of this method does not need to login, do not register
			// filters to handle the authentication
			return;
		}

		// for each endpoint without @RequiresNoLogin, check authentication
		ctx.register(AuthenticationFilter.class);

		Optional<RequiresNoPermission> noPermissionNeededAnnotation = ServiceAnnotationUtils
				.getMethodAnnotation(resourceInfo, RequiresNoPermission.class);
		// A @RequiresNoPermission method still gets authentication. Only the authorization filter
		// is skipped.
		if (noPermissionNeededAnnotation.isPresent()) {
			// if no permission is needed for this action, do not check any further here
			return;
		}

		// for each endpoint without @RequiresNoPermission, check authorization
		ctx.register(AuthorizationCheckFilter.class);
	}

	/**
	 * Determine if the resource class is Jersey's "OptionsMethodProcessor".
	 * Annotation based authorization checks do not work in this context.
	 */
	public static boolean isJerseyOptionsMethodProcessor(ResourceInfo resourceInfo) {
		// This is a prefix match on the binary class name, so nested classes such as
		// OptionsMethodProcessor$Inner also match.
		return resourceInfo.getResourceClass().getName().startsWith(OptionsMethodProcessor.class.getName());
	}
}
