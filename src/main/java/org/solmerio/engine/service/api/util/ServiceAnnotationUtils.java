package org.solmerio.engine.service.api.util;

import jakarta.ws.rs.container.ResourceInfo;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.service.api.versioning.PublicApi;

/**
 * Reads annotations of resource methods. Annotations may be placed on the
 * method itself or on the method it overrides or implements (e.g. in a service
 * API interface); the method itself takes precedence.
 */
public class ServiceAnnotationUtils {

	/** Returns the annotation of the resource method of the given resource info. */
	public static <T extends Annotation> Optional<T> getMethodAnnotation(ResourceInfo resourceInfo,
			Class<T> annotationClass) {
		Method method = resourceInfo.getResourceMethod();
		if (method == null) {
			return Optional.empty();
		}
		return getMethodAnnotation(annotationClass, method);
	}

	/** Returns the annotation of the given method. */
	public static <T extends Annotation> Optional<T> getMethodAnnotation(Class<T> annotationClass, Method method) {
		for (Method candidate : getMethodHierarchy(method)) {
			T annotation = candidate.getAnnotation(annotationClass);
			if (annotation != null) {
				return Optional.of(annotation);
			}
		}
		return Optional.empty();
	}

	/**
	 * Returns all (possibly repeated) annotations of the given type of the
	 * resource method of the given resource info.
	 */
	public static <T extends Annotation> List<T> getMethodAnnotations(ResourceInfo resourceInfo,
			Class<T> annotationClass) {
		Method method = resourceInfo.getResourceMethod();
		if (method == null) {
			return new ArrayList<>();
		}
		for (Method candidate : getMethodHierarchy(method)) {
			T[] annotations = candidate.getAnnotationsByType(annotationClass);
			if (annotations.length > 0) {
				return new ArrayList<>(Arrays.asList(annotations));
			}
		}
		return new ArrayList<>();
	}

	/**
	 * Returns for each parameter of the given method the annotations of the
	 * parameter, merged over the method hierarchy.
	 */
	public static List<List<Annotation>> getAllParameterAnnotations(Method method) {
		List<List<Annotation>> result = new ArrayList<>();
		for (int i = 0; i < method.getParameterCount(); i++) {
			result.add(new ArrayList<>());
		}
		for (Method candidate : getMethodHierarchy(method)) {
			Annotation[][] parameterAnnotations = candidate.getParameterAnnotations();
			for (int i = 0; i < parameterAnnotations.length; i++) {
				result.get(i).addAll(Arrays.asList(parameterAnnotations[i]));
			}
		}
		return result;
	}

	/** Returns whether the endpoint is deprecated. */
	public static boolean isDeprecated(PublicApi publicApi) {
		// The default value of deprecatedSince marks a method that is not deprecated.
		try {
			return publicApi.deprecatedSince() != PublicApi.class.getMethod("deprecatedSince").getDefaultValue();
		} catch (NoSuchMethodException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Returns the given method followed by the methods of the super classes and
	 * interfaces it overrides.
	 */
	private static List<Method> getMethodHierarchy(Method method) {
		Set<Method> methods = new LinkedHashSet<>();
		methods.add(method);
		collectOverriddenMethods(method, method.getDeclaringClass(), methods);
		return new ArrayList<>(methods);
	}

	/** Adds the methods of the super types of the given class with the same signature. */
	private static void collectOverriddenMethods(Method method, Class<?> type, Set<Method> methods) {
		List<Class<?>> superTypes = new ArrayList<>(Arrays.asList(type.getInterfaces()));
		if (type.getSuperclass() != null) {
			superTypes.add(type.getSuperclass());
		}
		for (Class<?> superType : superTypes) {
			try {
				methods.add(superType.getDeclaredMethod(method.getName(), method.getParameterTypes()));
			} catch (NoSuchMethodException e) {
				// the super type does not declare the method, so its super types are searched
			}
			collectOverriddenMethods(method, superType, methods);
		}
	}
}
