package org.solmerio.engine.service.api.util;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.lang.reflect.Method;
import java.util.function.BiFunction;

import org.solmerio.engine.service.api.versioning.LegacyApi;
import org.solmerio.lib.commons.function.ConsumerWithException;
import org.solmerio.lib.commons.function.FunctionWithException;

/**
 * Utility methods for the legacy API, which delegates to the current
 * resources and answers in the legacy format (e.g. plain text "success").
 */
public class LegacyApiUtils {

	/** The body of a successful legacy call without result. */
	private static final String SUCCESS = "success";

	/**
	 * Returns whether the given resource method (or its class) belongs to the
	 * legacy API.
	 */
	public static boolean isLegacyApi(Method method) {
		if (method == null) {
			return false;
		}
		return method.isAnnotationPresent(LegacyApi.class)
				|| method.getDeclaringClass().isAnnotationPresent(LegacyApi.class);
	}

	/** Returns a plain text response with the given content. */
	public static Response plainText(Object content) {
		return Response.ok(String.valueOf(content), MediaType.TEXT_PLAIN_TYPE).build();
	}

	/** Returns the plain text response of a successful legacy call. */
	public static Response plainTextSuccess() {
		return plainText(SUCCESS);
	}

	/**
	 * Calls the given resource and returns the plain text response of a
	 * successful legacy call. Runtime exceptions of the call are passed through
	 * the given wrappers.
	 */
	@SafeVarargs
	public static <T, E extends Exception> Response apiCallWithSuccess(Class<T> resourceClass,
			ResourceContext resourceContext, ConsumerWithException<T, E> call,
			ExceptionWrapper<? extends RuntimeException, E>... exceptionWrappers) throws E {
		apiCallWithResult(resourceClass, resourceContext, resource -> {
			call.accept(resource);
			return null;
		}, exceptionWrappers);
		return plainTextSuccess();
	}

	/**
	 * Calls the given resource and returns its result. Runtime exceptions of the
	 * call are passed through the given wrappers.
	 */
	@SafeVarargs
	public static <T, R, E extends Exception> R apiCallWithResult(Class<T> resourceClass,
			ResourceContext resourceContext, FunctionWithException<T, R, E> call,
			ExceptionWrapper<? extends RuntimeException, E>... exceptionWrappers) throws E {
		T resource = resourceContext.getResource(resourceClass);
		try {
			return call.apply(resource);
		} catch (RuntimeException e) {
			RuntimeException wrapped = e;
			for (ExceptionWrapper<? extends RuntimeException, E> wrapper : exceptionWrappers) {
				wrapped = wrapper.wrap(wrapped);
			}
			throw wrapped;
		}
	}

	/**
	 * Returns a wrapper that turns a {@link NotFoundException} into a
	 * {@link BadRequestException}, as the legacy API answered 400 where the
	 * current one answers 404.
	 */
	public static <E extends Throwable> ExceptionWrapper<NotFoundException, E> wrapNotFoundInBadRequest() {
		return ExceptionWrapper.wrapRuntimeException(NotFoundException.class,
				(message, exception) -> new BadRequestException(message, exception));
	}

	/**
	 * Replaces runtime exceptions of a given class thrown by a call with other
	 * exceptions.
	 *
	 * @param <X>
	 *            the class of exceptions to replace
	 * @param <E>
	 *            the checked exception of the call, which is passed on unchanged
	 */
	public static class ExceptionWrapper<X extends RuntimeException, E extends Throwable> {

		/** The class of exceptions to replace. */
		private final Class<X> exceptionClass;

		/** Creates the replacement from the message and the exception. */
		private final BiFunction<String, X, ? extends RuntimeException> replacement;

		/** Constructor. */
		private ExceptionWrapper(Class<X> exceptionClass, BiFunction<String, X, ? extends RuntimeException> replacement) {
			this.exceptionClass = exceptionClass;
			this.replacement = replacement;
		}

		/**
		 * Creates a wrapper that replaces exceptions of the given class with the
		 * result of the given function, which gets the message and the exception
		 * (and may return the exception itself to keep it).
		 */
		public static <X extends RuntimeException, E extends Throwable> ExceptionWrapper<X, E> wrapRuntimeException(
				Class<X> exceptionClass, BiFunction<String, X, ? extends RuntimeException> replacement) {
			return new ExceptionWrapper<>(exceptionClass, replacement);
		}

		/** Returns the replacement of the given exception, or the exception itself. */
		public RuntimeException wrap(RuntimeException exception) {
			if (!exceptionClass.isInstance(exception)) {
				return exception;
			}
			X matched = exceptionClass.cast(exception);
			String message = matched.getMessage() == null ? "" : matched.getMessage();
			return replacement.apply(message, matched);
		}
	}
}
