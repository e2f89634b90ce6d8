package org.solmerio.engine.service.api.provider;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.ext.ParamConverter;

import java.lang.annotation.Annotation;

import org.solmerio.engine.service.api.util.JerseyParameterNameProvider;
import org.solmerio.lib.commons.function.FunctionWithException;

/**
 * Generic base class for a converter that can be used by {@link ParamConverterProvider}s to convert from {@link String}
 * to some object using a given conversion function.
 *
 * {@link InvalidValueException}s are turned into {@link BadRequestException}s.
 */
/* package */ abstract class GenericConverterBase<T> implements ParamConverter<T> {

	private final String parameterName;
	private final FunctionWithException<String, T, InvalidValueException> converter;

	/** Constructor. */
	GenericConverterBase(Annotation[] annotations, FunctionWithException<String, T, InvalidValueException> converter) {
		// The name is resolved once per converter and is only used in error messages.
		this.parameterName = JerseyParameterNameProvider.getParameterNameFromAnnotations(annotations);
		this.converter = converter;
	}

	@Override
	public T fromString(String value) {
		try {
			return converter.apply(value);
		} catch (InvalidValueException e) {
			// Only InvalidValueException is mapped to a 400, e.g. "color foo is invalid: ...";
			// other exceptions pass through unchanged.
			throw new BadRequestException(parameterName + " " + value + " is invalid: " + e.getMessage(), e);
		}
	}

	@Override
	public String toString(T object) {
		return object.toString();
	}
}
