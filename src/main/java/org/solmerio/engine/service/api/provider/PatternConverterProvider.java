package org.solmerio.engine.service.api.provider;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.ext.ParamConverter;
import jakarta.ws.rs.ext.ParamConverterProvider;
import jakarta.ws.rs.ext.Provider;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Converter provider that can translate query string parameters into a Pattern. If the parameter has an annotation for
 * a @{@link RegExFlags} annotation it will use those flags and fail if an invalid combination of flags is given.
 */
@Provider
public class PatternConverterProvider implements ParamConverterProvider {

	@Override
	@SuppressWarnings("unchecked")
	public <T> ParamConverter<T> getConverter(Class<T> rawType, Type genericType, Annotation[] annotations) {
		if (rawType.isAssignableFrom(Pattern.class)) {
			// Flags are read once per parameter when the converter is created, not on each
			// request.
			int flags = getRegExFlags(annotations);
			return (ParamConverter<T>) new PatternConverter(flags);
		}
		return null;
	}

	/** Returns combined RegEx flags for {@link Pattern#compile(String, int)} as given by the annotation. */
	private static int getRegExFlags(Annotation[] annotations) {
		// The first RegExFlags annotation wins; without one the flags are 0, which is the plain
		// Pattern default.
		for (Annotation annotation : annotations) {
			if (annotation.annotationType() == RegExFlags.class) {
				return ((RegExFlags) annotation).value();
			}
		}
		return 0;
	}

	private static class PatternConverter implements ParamConverter<Pattern> {

		private final int flags;

		private PatternConverter(int flags) {
			this.flags = flags;
		}

		@Override
		public Pattern fromString(String patternString) {
			// A null or empty value yields null rather than a pattern that matches everything.
			if (StringUtils.isEmpty(patternString)) {
				return null;
			}

			try {
				// Undefined flag bits make compile throw IllegalArgumentException, which is not
				// mapped to a 400 here.
				return Pattern.compile(patternString, flags);
			} catch (PatternSyntaxException e) {
				// Syntax errors become a 400 that quotes the pattern.
				throw new BadRequestException("Invalid regex '" + patternString + "': " + e.getMessage(), e);
			}
		}

		@Override
		public String toString(Pattern pattern) {
			if (pattern == null) {
				return null;
			}
			return pattern.toString();
		}
	}
}
