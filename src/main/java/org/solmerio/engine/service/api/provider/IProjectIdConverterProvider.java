/*
 * Converts parameter strings to IProjectId values by delegating to ProjectIdBase.convert. Its
 * IllegalArgumentException is mapped into InvalidValueException, which GenericConverterBase turns
 * into a bad request naming the parameter.
 */
package org.solmerio.engine.service.api.provider;

import jakarta.ws.rs.ext.ParamConverter;
import jakarta.ws.rs.ext.ParamConverterProvider;
import jakarta.ws.rs.ext.Provider;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.ProjectIdBase;

/**
 * {@link ParamConverterProvider} implementation for our {@link IProjectId} type.
 */
@Provider
public class IProjectIdConverterProvider implements ParamConverterProvider {

	@Override
	@SuppressWarnings("unchecked")
	public <P> ParamConverter<P> getConverter(Class<P> rawType, Type genericType, Annotation[] annotations) {
		// Also matches parameters declared as any supertype of IProjectId, such as Object.
		if (rawType.isAssignableFrom(IProjectId.class)) {
			return (ParamConverter<P>) new IProjectIdConverter(annotations);
		}
		return null;
	}

	/**
	 * Helper class to convert from String to IProjectId.
	 */
	private static class IProjectIdConverter extends GenericConverterBase<IProjectId> {

		private IProjectIdConverter(Annotation[] annotations) {
			super(annotations, IProjectIdConverter::convert);
		}

		/**
		 * There is no empty check here, so empty or null text goes straight to
		 * ProjectIdBase.convert and its behaviour decides the result.
		 */
		private static IProjectId convert(String s) throws InvalidValueException {
			try {
				return ProjectIdBase.convert(s);
			} catch (IllegalArgumentException e) {
				throw new InvalidValueException(e.getMessage(), e);
			}
		}
	}

}
