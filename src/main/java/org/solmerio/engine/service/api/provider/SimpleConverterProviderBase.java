/*
 * Subclasses supply only a string-to-T conversion, and getConverter hands JAX-RS a parameter
 * converter for any parameter whose declared type T is assignable to. That converter turns an
 * InvalidValueException from the subclass into a 400 BadRequestException that names the parameter
 * and the rejected value.
 */
package org.solmerio.engine.service.api.provider;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.ext.ParamConverter;
import jakarta.ws.rs.ext.ParamConverterProvider;

import org.solmerio.engine.service.api.util.JerseyParameterNameProvider;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Base class for converters.
 */
public abstract class SimpleConverterProviderBase<T> implements ParamConverterProvider {

	/**
	 * Pairs the conversion function with the parameter name so failures can say which parameter
	 * was wrong.
	 */
	private static class GenericConverter<T> implements ParamConverter<T> {

		private final String parameterName;

		private final CollectionUtils.FunctionWithException<String, T, InvalidValueException> converter;

		private GenericConverter(String parameterName,
				CollectionUtils.FunctionWithException<String, T, InvalidValueException> converter) {

			this.parameterName = parameterName;
			this.converter = converter;
		}

		@Override
		public T fromString(String value) {
			try {
				return converter.apply(value);
			} catch (InvalidValueException e) {
				// For example, parameter id with value abc gives "id abc is invalid: " followed by
				// the exception message.
				throw new BadRequestException(parameterName + " " + value + " is invalid: " + e.getMessage(), e);
			}
		}

		@Override
		public String toString(T object) {
			return object.toString();
		}
	}

	private final Class<T> convertedClass;

	protected SimpleConverterProviderBase(Class<T> convertedClass) {
		this.convertedClass = convertedClass;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <P> ParamConverter<P> getConverter(Class<P> rawType, Type genericType, Annotation[] annotations) {
		// Matches when rawType is T or a supertype of it, so a parameter declared as a supertype
		// also gets this converter.
		if (rawType.isAssignableFrom(convertedClass)) {
			// Falls back to the word Parameter when no name can be read from the annotations.
			String parameterName = JerseyParameterNameProvider.getParameterNameFromAnnotations(annotations)
					.orElse("Parameter");

			// The cast to P is unchecked; the check above guarantees T is assignable to P.
			return new GenericConverter<>(parameterName, value -> (P) convert(value));
		}
		// Null tells JAX-RS this provider does not handle the type, so it can look for another
		// converter.
		return null;
	}

	/** Converts a string into an object. */
	protected abstract T convert(String value) throws InvalidValueException;

}
