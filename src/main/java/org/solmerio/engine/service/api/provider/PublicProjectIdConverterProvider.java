/*
 * Converts parameter strings to PublicProjectId by calling its constructor. Empty text yields
 * null, and an IllegalArgumentException from the constructor is wrapped in InvalidValueException,
 * which GenericConverterBase reports as a bad request naming the parameter.
 */
package org.solmerio.engine.service.api.provider;

import jakarta.ws.rs.ext.ParamConverter;
import jakarta.ws.rs.ext.ParamConverterProvider;
import jakarta.ws.rs.ext.Provider;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * {@link ParamConverterProvider} implementation for our {@link PublicProjectId} type.
 */
@Provider
public class PublicProjectIdConverterProvider implements ParamConverterProvider {

	@Override
	@SuppressWarnings("unchecked")
	public <P> ParamConverter<P> getConverter(Class<P> rawType, Type genericType, Annotation[] annotations) {
		// Excluding interfaces keeps this provider from claiming parameters declared as an
		// interface PublicProjectId implements; class types such as Object or PublicProjectId
		// itself still match.
		if (rawType.isAssignableFrom(PublicProjectId.class) && !rawType.isInterface()) {
			return (ParamConverter<P>) new PublicProjectIdConverter(annotations);
		}
		return null;
	}

	/**
	 * Helper class to convert from String to PublicProjectId.
	 */
	private static class PublicProjectIdConverter extends GenericConverterBase<PublicProjectId> {

		private PublicProjectIdConverter(Annotation[] annotations) {
			super(annotations, PublicProjectIdConverter::convert);
		}

		private static PublicProjectId convert(String s) throws InvalidValueException {
			// A missing or empty parameter becomes null rather than reaching the constructor.
			if (StringUtils.isEmpty(s)) {
				return null;
			}
			try {
				return new PublicProjectId(s);
			} catch (IllegalArgumentException e) {
				throw new InvalidValueException(e.getMessage(), e);
			}
		}
	}

}
