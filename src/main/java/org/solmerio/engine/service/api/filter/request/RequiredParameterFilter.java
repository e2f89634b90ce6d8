package org.solmerio.engine.service.api.filter.request;

import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.annotation.Priority;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Priorities;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.ext.Provider;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.service.api.util.ServiceAnnotationUtils;
import org.solmerio.lib.commons.reflect.ReflectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * {@link ContainerRequestFilter} to do a basic check on the
 * required/not-required queryParameters for methods. Every required
 * query parameter is checked for existence; fields of a {@link BeanParam}
 * are checked recursively.
 * <p>
 * We don't accept empty values per default.
 * If being required and allowed to be empty, this is set explicitly by
 * {@link io.swagger.v3.oas.annotations.Parameter#allowEmptyValue()} = true.
 * </p>
 */
@Provider
@Priority(Priorities.USER - 1)
public class RequiredParameterFilter implements ContainerRequestFilter {

	/**
	 * Resource-Info of the current request, which will be resolved
	 * automatically by Jersey.
	 */
	@Context
	private ResourceInfo resourceInfo;

	/**
	 * Check if every required queryParameter for this request exists and is not
	 * empty.
	 */
	@Override
	public void filter(ContainerRequestContext requestContext) {
		// With priority USER - 1, this request filter runs after the authentication and
		// authorization filters. Unauthenticated callers are therefore rejected before parameter
		// errors are reported.
		checkIfParametersRequiredAndPresent(requestContext, resourceInfo.getResourceMethod());
		// getFields() returns only public fields, including inherited public ones, so non-public
		// resource fields are never checked.
		checkIfFieldsRequiredAndPresent(requestContext, Arrays.asList(resourceInfo.getResourceClass().getFields()));
	}

	/** Checks if field required and present */
	private static void checkIfFieldsRequiredAndPresent(ContainerRequestContext requestContext, List<Field> inputs) {
		inputs.forEach(parameter -> checkIfFieldRequiredAndPresent(requestContext, parameter));
	}

	/**
	 * Checks if parameter required and present
	 */
	private static void checkIfParametersRequiredAndPresent(ContainerRequestContext requestContext, Method method) {
		// This list is indexed like the method's parameters, so entry i belongs to parameter i.
		List<List<Annotation>> allParameterAnnotations = ServiceAnnotationUtils.getAllParameterAnnotations(method);
		for (int i = 0; i < method.getParameterCount(); i++) {
			Parameter parameter = method.getParameters()[i];
			List<Annotation> parameterAnnotations = allParameterAnnotations.get(i);

			// If this is a BeanParam, we dig deeper and check recursively
			boolean isBeanParam = getAnnotation(parameterAnnotations, BeanParam.class)
					!= null;
			if (isBeanParam) {
				Class<?> type = parameter.getType();
				checkIfFieldsRequiredAndPresent(requestContext, ReflectionUtils.getAllFields(type));
			}
			// Unlike the field path, a @BeanParam parameter still has its own annotations checked
			// after the recursion.
			checkIfRequiredAndPresent(requestContext, parameterAnnotations);
		}
	}

	/**
	 * Checks whether a field is required and present in queryParams.
	 *
	 * <p>
	 * It uses the {@link io.swagger.v3.oas.annotations.Parameter} annotation as it contains the
	 * required field but lacks the name of the parameter, contrary to the
	 * {@link jakarta.ws.rs.QueryParam} annotation.
	 * </p>
	 */
	private static void checkIfFieldRequiredAndPresent(ContainerRequestContext requestContext,
														Field annotatedElement) {
		BeanParam beanParam = annotatedElement.getAnnotation(BeanParam.class);
		if (beanParam != null) {
			Class<?> type = annotatedElement.getType();
			checkIfFieldsRequiredAndPresent(requestContext, ReflectionUtils.getAllFields(type));
			// Returning here skips the annotations on the @BeanParam field itself; only its type's
			// fields are checked.
			return;
		}

		checkIfRequiredAndPresent(requestContext, Arrays.asList(annotatedElement.getAnnotations()));
	}

	/**
	 * Return the annotation of the given type, or null if such an annotation is not present.
	 */
	private static <T extends Annotation> T getAnnotation(List<Annotation> parameterAnnotations,
														   Class<T> annotationClass) {
		// This matches the exact annotation type, which makes the unchecked cast to T hold.
		Optional<T> annotation = parameterAnnotations.stream().filter(a -> a.annotationType().equals(annotationClass))
				.findFirst().map(a -> (T) a);
		return annotation.orElse(null);
	}

	/**
	 * Check if queryParameter marked by @QueryParam and @Parameter is required
	 * and present.
	 */
	private static void checkIfRequiredAndPresent(ContainerRequestContext requestContext,
												   List<Annotation> parameterAnnotations) {
		QueryParam queryAnnotation = getAnnotation(parameterAnnotations, QueryParam.class);
		io.swagger.v3.oas.annotations.Parameter parameterDoc = getAnnotation(parameterAnnotations,
				io.swagger.v3.oas.annotations.Parameter.class);
		// Only parameters that have both @QueryParam and a swagger @Parameter with required = true
		// are checked. @QueryParam alone, or required = false, is never enforced here.
		if (queryAnnotation != null && parameterDoc != null && parameterDoc.required()) {
			MultivaluedMap<String, String> queryParameters = requestContext.getUriInfo().getQueryParameters();
			String queryAnnotationName = queryAnnotation.value();

			// "?name=" contains the key and passes this check. It is caught by the empty-value
			// loop below unless allowEmptyValue is set.
			if (!queryParameters.containsKey(queryAnnotationName)) {
				throw new BadRequestException("Required query parameter " + queryAnnotationName + " is missing!");
			}

			if (parameterDoc.allowEmptyValue()) {
				return;
			}

			// Every value of a repeated parameter must be non-empty, so "?p=x&p=" is rejected.
			for (String parameterValue : queryParameters.get(queryAnnotationName)) {
				if (StringUtils.isEmpty(parameterValue)) {
					throw new BadRequestException("Required query parameter " + queryAnnotationName + " is empty!");
				}
			}

			// A required query parameter returns here, so the request body check below is never
			// reached for these annotations.
			return;
		}

		// The body check only runs when the query parameter branch did not apply. hasEntity() is
		// false for a request without a body.
		RequestBody requestBody = getAnnotation(parameterAnnotations, RequestBody.class);
		if (requestBody != null && requestBody.required() && !requestContext.hasEntity()) {
			throw new BadRequestException("Required request body is missing!");
		}
	}

}
