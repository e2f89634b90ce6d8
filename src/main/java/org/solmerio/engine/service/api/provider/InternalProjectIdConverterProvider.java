/*
 * Converts parameter strings to InternalProjectId by calling its constructor. Empty text yields
 * null, and an IllegalArgumentException from the constructor becomes InvalidValueException, which
 * GenericConverterBase reports as a bad request naming the parameter.
 */
package org.solmerio.engine.service.api.provider;

import jakarta.ws.rs.ext.ParamConverter;
import jakarta.ws.rs.ext.ParamConverterProvider;
import jakarta.ws.rs.ext.Provider;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * {@link ParamConverterProvider} implementation for our {@link InternalProjectId} type.
 */
@Provider
public class InternalProjectIdConverterProvider implements ParamConverterProvider {

	@Override
	@SuppressWarnings("unchecked")
	public <P> ParamConverter<P> getConverter(Class<P> rawType, Type genericType, Annotation[] annotations) {
		// The isInterface check keeps this provider away from parameters declared as an interface
		// type that InternalProjectId implements, leaving those to other providers; a class type
		// such as Object or InternalProjectId itself still matches.
		if (rawType.isAssignableFrom(InternalProjectId.class) && !rawType.isInterface()) {
			return (ParamConverter<P>) new InternalProjectIdConverter(annotations);
		}
		return null;
	}

	/**
	 * Helper class to convert from String to InternalProjectId.
	 */
	private static class InternalProjectIdConverter extends GenericConverterBase<InternalProjectId> {

		private InternalProjectIdConverter(Annotation[] annotations) {
			super(annotations, InternalProjectIdConverter::convert);
		}

		private static InternalProjectId convert(String s) throws InvalidValueException {
			// Checked before construction so that a missing or empty parameter becomes null
			// instead of reaching the constructor.
			if (StringUtils.isEmpty(s)) {
				return null;
			}
			try {
				return new InternalProjectId(s);
			} catch (IllegalArgumentException e) {
				// The original message is kept so the client sees why the id was rejected.
				throw new InvalidValueException(e.getMessage(), e);
			}
		}
	}

}
