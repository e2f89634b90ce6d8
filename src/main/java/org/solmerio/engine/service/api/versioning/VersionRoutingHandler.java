/*
 * Rewrites each Jersey resource model, both the application model and sub-resource models, before
 * requests are matched to it. Every resource method that declares no produced or consumed media
 * types gets defaults. These defaults come from its return type and from the type of its parameter
 * annotated with the Swagger RequestBody. Methods carrying PublicApi also get vendor media types
 * of the form application/vnd.melnevo.v{version}+json, one set for each version in their supported
 * range. VersionUriSupport rewrites the Accept header of requests to versioned URIs into these
 * same vendor types, so such requests can match the added types.
 */
package org.solmerio.engine.service.api.versioning;

import com.melnevo.core.migration.EMelnevoVersion;

import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.core.Configuration;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.service.api.util.LegacyApiUtils;
import org.solmerio.engine.service.api.util.ServiceAnnotationUtils;
import org.glassfish.jersey.server.model.ModelProcessor;
import org.glassfish.jersey.server.model.Resource;
import org.glassfish.jersey.server.model.ResourceMethod;
import org.glassfish.jersey.server.model.ResourceModel;

/**
 * Inspects produces and consumes annotations, adds default media types and, for endpoints annotated with
 * {@link PublicApi}, additional versioned media types. Versions are leveraged through a custom media type subtype:
 * "application/vnd.melnevo.v{version}+json".
 *
 * <p>
 * Requests to versioned URIs are handled via a request filter; see {@link VersionUriSupport}.
 * </p>
 */
@Provider
public class VersionRoutingHandler implements ModelProcessor {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The default media type root resource classes produce. */
	private static final List<MediaType> DEFAULT_PRODUCED_MEDIA_TYPES =
			Collections.singletonList(MediaType.APPLICATION_JSON_TYPE);

	/** Some response should be directly transported as they are (e.g., no JSON wrapping). */
	private static final List<MediaType> DEFAULT_PRODUCED_PRIMITIVE_MEDIA_TYPES =
			Arrays.asList(
					MediaType.TEXT_PLAIN_TYPE,
					MediaType.APPLICATION_JSON_TYPE
			);

	/**
	 * Primitive types that are produced and consumed as plain text as well as JSON.
	 */
	public static final Set<Class<?>> PRIMITIVE_TYPES = new HashSet<>(Arrays.asList(
			// primitive types
			boolean.class,
			char.class,
			byte.class,
			short.class,
			int.class,
			long.class,
			float.class,
			double.class,
			// wrapper types
			Boolean.class,
			Character.class,
			Byte.class,
			Short.class,
			Integer.class,
			Long.class,
			Float.class,
			Double.class,
			// String
			String.class
	));

	/** The default accepted media type root resource classes consume. */
	public static final List<MediaType> DEFAULT_CONSUMED_MEDIA_TYPES =
			Collections.singletonList(MediaType.APPLICATION_JSON_TYPE);

	/**
	 * Used when the request body parameter is one of PRIMITIVE_TYPES, so such a value can be sent
	 * either as plain text or as JSON.
	 */
	public static final List<MediaType> DEFAULT_PRIMITIVE_CONSUMED_MEDIA_TYPES =
			Arrays.asList(
					MediaType.TEXT_PLAIN_TYPE,
					MediaType.APPLICATION_JSON_TYPE
			);

	@Override
	public ResourceModel processResourceModel(ResourceModel resourceModel, Configuration configuration) {
		// Top-level models are rebuilt with the sub-resource flag false; processSubResource passes
		// true.
		return modifyResourceModel(resourceModel, false);
	}

	private static ResourceModel modifyResourceModel(
			ResourceModel oldResourceModel,
			boolean subResourceModel
	) {
		ResourceModel.Builder newResourceModelBuilder = new ResourceModel.Builder(subResourceModel);

		for (Resource resource : oldResourceModel.getResources()) {
			newResourceModelBuilder.addResource(modifyResource(resource));
		}

		return newResourceModelBuilder.build();
	}

	private static Resource modifyResource(Resource resource) {
		// adds the resource to the model
		Resource.Builder resourceBuilder = Resource.builder(resource);

		// Only logs a warning: locators get no versioned media types, because only resource
		// methods are visited below.
		checkForSubResourceLocator(resource);

		// modify all resource methods
		for (ResourceMethod method : resource.getResourceMethods()) {
			// Returns a builder for this method inside resourceBuilder, so the changes below end
			// up in the rebuilt resource.
			ResourceMethod.Builder builder = resourceBuilder.updateMethod(method);

			appendDefaultMediaTypes(method, builder);

			// The lookup uses the Java method that defines the endpoint, not the Jersey model
			// object.
			Optional<PublicApi> publicApiAnnotation =
					ServiceAnnotationUtils.getMethodAnnotation(PublicApi.class, method.getInvocable()
							.getDefinitionMethod());

			if (publicApiAnnotation.isEmpty()) {
				continue;
			}

			// Default types are added first, so a PublicApi method answers both plain and
			// versioned media types.
			appendVersionedMediaTypes(builder, method, publicApiAnnotation.get());
		}

		// recursively modify all resources
		for (Resource childResource : resource.getChildResources()) {
			// Recursing into child resources gives nested sub-paths the same defaults and
			// versioned types as the parent.
			resourceBuilder.replaceChildResource(childResource, modifyResource(childResource));
		}

		return resourceBuilder.build();
	}

	private static void checkForSubResourceLocator(Resource resource) {
		ResourceMethod resourceLocator = resource.getResourceLocator();
		if (resourceLocator != null) {
			Method definitionMethod = resourceLocator.getInvocable().getDefinitionMethod();
			Optional<PublicApi> publicApiAnnotation =
					ServiceAnnotationUtils.getMethodAnnotation(PublicApi.class, definitionMethod);
			if (publicApiAnnotation.isPresent()) {
				LOGGER.warn("@PublicApi is not supported on sub-resource locator: {}", definitionMethod);
			}
		}
	}

	private static void appendDefaultMediaTypes(ResourceMethod method, ResourceMethod.Builder builder) {
		Method definitionMethod = method.getInvocable().getDefinitionMethod();
		// Checks the original method model, so explicitly declared Produces or Consumes types are
		// left untouched.
		if (method.getProducedTypes().isEmpty()) {
			builder.produces(getDefaultProducedMediaTypes(definitionMethod));
		}
		if (method.getConsumedTypes().isEmpty()) {
			builder.consumes(getDefaultConsumedMediaTypes(definitionMethod));
		}
	}

	/**
	 * Returns the declared type of the first parameter annotated with the Swagger RequestBody.
	 * Returns null when no parameter carries it, for example a GET method with only path
	 * parameters.
	 */
	private static Class<?> methodRequestBodyType(Method definitionMethod) {
		Annotation[][] parameterAnnotations = definitionMethod.getParameterAnnotations();
		for (int i = 0; i < parameterAnnotations.length; i++) {
			for (Annotation annotation : parameterAnnotations[i]) {
				if (annotation instanceof RequestBody) {
					return definitionMethod.getParameterTypes()[i];
				}
			}
		}
		return null;
	}

	public static List<MediaType> getDefaultProducedMediaTypes(Method method) {
		// isAssignableFrom is true when the return type is Response itself or a supertype such as
		// Object. Legacy endpoints of that kind may return text or JSON.
		if (LegacyApiUtils.isLegacyApi(method) && method.getReturnType().isAssignableFrom(Response.class)) {
			return DEFAULT_PRODUCED_PRIMITIVE_MEDIA_TYPES;
		}

		Optional<PublicApi> publicApiAnnotation = ServiceAnnotationUtils.getMethodAnnotation(PublicApi.class, method);
		// A PublicApi method that ServiceAnnotationUtils reports as deprecated gets no default
		// produced types.
		if (!publicApiAnnotation.isEmpty() && ServiceAnnotationUtils.isDeprecated(publicApiAnnotation.get())) {
			return List.of();
		}

		return getInferredProducedTypesFromReturnType(method);
	}

	private static List<MediaType> getInferredProducedTypesFromReturnType(Method method) {
		// Primitives, their wrappers and String may be written as text or JSON. A void method
		// produces no body, so it is left matchable against any Accept value.
		if (PRIMITIVE_TYPES.contains(method.getReturnType())) {
			return DEFAULT_PRODUCED_PRIMITIVE_MEDIA_TYPES;
		} else if (method.getReturnType() == void.class) {
			return List.of(MediaType.WILDCARD_TYPE);
		} else {
			return DEFAULT_PRODUCED_MEDIA_TYPES;
		}
	}

	public static List<MediaType> getDefaultConsumedMediaTypes(Method method) {
		Class<?> bodyType = methodRequestBodyType(method);
		// Without a request body parameter the method accepts any content type.
		if (bodyType == null) {
			return Collections.singletonList(MediaType.WILDCARD_TYPE);
		} else if (PRIMITIVE_TYPES.contains(bodyType)) {
			return DEFAULT_PRIMITIVE_CONSUMED_MEDIA_TYPES;
		} else {
			return DEFAULT_CONSUMED_MEDIA_TYPES;
		}
	}

	private static void appendVersionedMediaTypes(
			ResourceMethod.Builder builder,
			ResourceMethod method,
			PublicApi publicApiAnnotation
	) {
		// When nothing was declared, the types are inferred again from the return type, not read
		// back from the builder. Deprecated PublicApi methods therefore still receive versioned
		// types here, even though they got no defaults.
		if (method.getProducedTypes().isEmpty()) {
			Method definitionMethod = method.getInvocable().getDefinitionMethod();
			builder.produces(convertToVersionedMediaTypes(publicApiAnnotation,
					getInferredProducedTypesFromReturnType(definitionMethod)));
		} else {
			builder.produces(convertToVersionedMediaTypes(publicApiAnnotation, method.getProducedTypes()));
		}
	}

	private static List<MediaType> convertToVersionedMediaTypes(
			PublicApi publicApiAnnotation,
			List<MediaType> mediaTypes
	) {
		// Loops from since up to, but excluding, deprecatedSince. For example, with since 2.0.0,
		// deprecatedSince 2.2.0, and 2.1.0 lying between them in the enum order, each media type
		// is converted for 2.0.0 and 2.1.0. Because this is a do-while loop, the since version is
		// always added, even when it equals deprecatedSince. With the default deprecatedSince of
		// 1.0.0, a method introduced at or after 1.0.0 runs until next() reports no further
		// version.
		List<MediaType> versionedMediaTypes = new ArrayList<>();

		// versioned media types for every version from introduction up to (excluding) deprecation
		EMelnevoVersion version = publicApiAnnotation.since();
		do {
			versionedMediaTypes.addAll(VersionedMediaTypeUtils.convertToVersionedMediaTypes(mediaTypes, version));
			version = version.next().orElse(null);
		} while (version != null && version != publicApiAnnotation.deprecatedSince());

		return versionedMediaTypes;
	}

	@Override
	public ResourceModel processSubResource(ResourceModel subResourceModel, Configuration configuration) {
		// Sub-resource models returned by locators are processed in the same way, with the
		// sub-resource flag set.
		return modifyResourceModel(subResourceModel, true);
	}
}
