/*
 * Converts parameter strings to UniformPath through UniformPathCompatibilityUtil.convert. Null
 * yields null, and an IllegalArgumentException from the conversion is wrapped in
 * InvalidValueException, which GenericConverterBase reports as a bad request naming the parameter.
 */
package org.solmerio.engine.service.api.provider;

import jakarta.ws.rs.ext.ParamConverter;
import jakarta.ws.rs.ext.ParamConverterProvider;
import jakarta.ws.rs.ext.Provider;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * {@link ParamConverterProvider} implementation for {@link UniformPath}.
 */
@Provider
public class UniformPathConverterProvider implements ParamConverterProvider {

	@Override
	@SuppressWarnings("unchecked")
	public <P> ParamConverter<P> getConverter(Class<P> rawType, Type genericType, Annotation[] annotations) {
		// Also matches parameters declared as a supertype of UniformPath, such as Object.
		if (rawType.isAssignableFrom(UniformPath.class)) {
			return (ParamConverter<P>) new UniformPathConverter(annotations);
		}
		return null;
	}

	/**
	 * Helper class to convert from String to UniformPath.
	 */
	private static class UniformPathConverter extends GenericConverterBase<UniformPath> {

		private UniformPathConverter(Annotation[] annotations) {
			super(annotations, UniformPathConverter::convert);
		}

		private static UniformPath convert(String uniformPath) throws InvalidValueException {
			// Only null is short-circuited; unlike the other converters here, an empty string is
			// passed on to the conversion.
			if (uniformPath == null) {
				return null;
			}
			try {
				return UniformPathCompatibilityUtil.convert(uniformPath);
			} catch (IllegalArgumentException e) {
				// Keeping the original message tells the client why the path was rejected.
				throw new InvalidValueException(e.getMessage(), e);
			}
		}
	}
}
