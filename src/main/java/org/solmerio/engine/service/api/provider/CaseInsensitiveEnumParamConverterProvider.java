/*
 * Turns request parameter strings into enum constants for any enum-typed parameter, matching
 * without regard to case. getConverter builds one converter per parameter, capturing the enum
 * class, its constants and the parameter name read from the annotations. fromString then tries the
 * text as given, then with dashes replaced by underscores, and otherwise rejects the request with
 * a message listing every constant.
 */
package org.solmerio.engine.service.api.provider;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.ext.ParamConverter;
import jakarta.ws.rs.ext.ParamConverterProvider;
import jakarta.ws.rs.ext.Provider;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.solmerio.engine.service.api.util.JerseyParameterNameProvider;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * {@link ParamConverter} implementation that uses case insensitive enum comparison.
 */
@Provider
public class CaseInsensitiveEnumParamConverterProvider implements ParamConverterProvider {

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public <T> ParamConverter<T> getConverter(Class<T> rawType, Type genericType, Annotation[] annotations) {
		// Returning null tells the JAX-RS runtime this provider has no converter for the type, so
		// non-enum parameters fall through to other providers.
		if (!rawType.isEnum()) {
			return null;
		}
		Class<Enum<?>> type = (Class<Enum<?>>) rawType;
		Enum<?>[] constants = type.getEnumConstants();

		// The name is used only to build the error message when no constant matches.
		String parameterName = JerseyParameterNameProvider.getParameterNameFromAnnotations(annotations);
		return (ParamConverter<T>) new CaseInsensitiveEnumParamConverter(rawType, constants, parameterName);
	}

	/** Case-insensitive ParamConverter implementation */
	public static class CaseInsensitiveEnumParamConverter<T extends Enum<T>> implements ParamConverter<T> {

		private final Class<T> rawType;
		private final Enum<T>[] constants;
		private final String parameterName;

		private CaseInsensitiveEnumParamConverter(Class<T> rawType, Enum<T>[] constants, String parameterName) {
			this.rawType = rawType;
			this.constants = constants;
			this.parameterName = parameterName;
		}

		@Override
		public T fromString(String value) {
			// Empty or null text yields null rather than an error, so an absent optional parameter
			// stays unset.
			if (StringUtils.isEmpty(value)) {
				return null;
			}

			T constant = EnumUtils.valueOfIgnoreCase(rawType, value);
			if (constant != null) {
				return constant;
			}

			// Second attempt lets hyphenated input match a constant spelled with underscores, for
			// example "read-only" is retried as "read_only".
			T constantWithUnderscoresInsteadDashes = EnumUtils.valueOfIgnoreCase(rawType, value.replace("-", "_"));
			if (constantWithUnderscoresInsteadDashes != null) {
				return constantWithUnderscoresInsteadDashes;
			}

			// Constants are listed through toString, which for an enum is its name unless the enum
			// overrides it.
			String constantsList = Arrays.stream(constants).map(Enum::toString).collect(Collectors.joining(", "));
			String errMsg = String.format("%s must be one of [%s], but was %s", parameterName, constantsList, value);
			// BadRequestException makes the runtime answer with status 400 and this message.
			throw new BadRequestException(errMsg);
		}

		@Override
		public String toString(T value) {
			return value.toString();
		}
	}
}
