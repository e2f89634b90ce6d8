/*
 * Converts parameter strings to MelnevoIssueId by parsing them as internal ids. Empty text yields
 * null, and an IllegalArgumentException from the parser is wrapped in InvalidValueException, which
 * GenericConverterBase reports as a bad request naming the parameter.
 */
package org.solmerio.engine.service.api.provider;

import org.solmerio.engine.index.shared.MelnevoIssue.MelnevoIssueId;

import jakarta.ws.rs.ext.ParamConverter;
import jakarta.ws.rs.ext.ParamConverterProvider;
import jakarta.ws.rs.ext.Provider;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * {@link ParamConverterProvider} implementation for our {@link MelnevoIssueId} type.
 */
@Provider
public class MelnevoIssueIdConverterProvider implements ParamConverterProvider {

	@Override
	@SuppressWarnings("unchecked")
	public <T> ParamConverter<T> getConverter(Class<T> rawType, Type genericType, Annotation[] annotations) {
		// Exact class equality, unlike the isAssignableFrom checks used elsewhere: only parameters
		// declared exactly as MelnevoIssueId get this converter, and supertypes such as Object are
		// not claimed.
		if (MelnevoIssueId.class.equals(rawType)) {
			return (ParamConverter<T>) new MelnevoIssueIdConverter(annotations);
		}

		return null;
	}

	/**
	 * Helper class to convert from String to MelnevoIssueId.
	 */
	private static class MelnevoIssueIdConverter extends GenericConverterBase<MelnevoIssueId> {

		private MelnevoIssueIdConverter(Annotation[] annotations) {
			super(annotations, MelnevoIssueIdConverter::convert);
		}

		private static MelnevoIssueId convert(String v) throws InvalidValueException {
			// A missing or empty parameter becomes null rather than an error.
			if (StringUtils.isEmpty(v)) {
				return null;
			}
			try {
				// The text is read as the internal form of the id via fromInternalId.
				return MelnevoIssueId.fromInternalId(v);
			} catch (IllegalArgumentException e) {
				throw new InvalidValueException(e.getMessage(), e);
			}
		}
	}

}
