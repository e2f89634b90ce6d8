/*
 * Supplies a converter for UnresolvedBaseline parameters that hands the text to
 * UnresolvedBaseline.parse through GenericConverterBase. The baseline is only parsed here; turning
 * a name into a timestamp happens later in resolve.
 */
package org.solmerio.engine.service.api.provider;

import jakarta.ws.rs.ext.ParamConverter;
import jakarta.ws.rs.ext.ParamConverterProvider;
import jakarta.ws.rs.ext.Provider;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

/**
 * {@link ParamConverterProvider} implementation for our {@link UnresolvedBaseline} type.
 */
@Provider
public class UnresolvedBaselineConverterProvider implements ParamConverterProvider {

	@Override
	@SuppressWarnings("unchecked")
	public <P> ParamConverter<P> getConverter(Class<P> rawType, Type genericType, Annotation[] annotations) {
		// Also matches parameters declared as a supertype of UnresolvedBaseline, such as Object.
		if (rawType.isAssignableFrom(UnresolvedBaseline.class)) {
			return (ParamConverter<P>) new UnresolvedBaselineConverter(annotations);
		}
		return null;
	}

	/**
	 * Helper class to convert from String to {@link UnresolvedBaseline}s.
	 */
	private static class UnresolvedBaselineConverter extends GenericConverterBase<UnresolvedBaseline> {

		private UnresolvedBaselineConverter(Annotation[] annotations) {
			// parse fits the function type because it declares no checked exception. Empty text
			// gives TIMESTAMP_NO_BASELINE, "1500" gives timestamp 1500, "-7" also gives
			// TIMESTAMP_NO_BASELINE, and "release" gives a named baseline.
			super(annotations, UnresolvedBaseline::parse);
		}
	}

}
