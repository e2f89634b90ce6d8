/*
 * Maps a fixed set of Jackson simple types to plain string schemas for Swagger, and passes the
 * remaining types to the Jackson-based ModelResolver. resolve compares the raw class against each
 * special type in turn and adds a regex pattern or a description where one applies. For Pattern,
 * the description depends on a RegExFlags annotation among the context annotations. A type with a
 * BeanParam context annotation resolves to null instead of being delegated.
 */
package org.solmerio.engine.service.api.doc.model;

import com.fasterxml.jackson.databind.type.SimpleType;

import io.swagger.v3.core.converter.AnnotatedType;
import io.swagger.v3.core.converter.ModelConverter;
import io.swagger.v3.core.converter.ModelConverterContext;
import io.swagger.v3.core.jackson.ModelResolver;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.media.StringSchema;

import jakarta.ws.rs.BeanParam;

import java.awt.Color;
import java.lang.annotation.Annotation;
import java.util.Arrays;
import java.util.Iterator;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.service.api.provider.RegExFlags;
import org.solmerio.engine.service.api.provider.UnresolvedBaseline;
import org.solmerio.engine.service.api.util.UnresolvedCommitDescriptorUtils;
import org.solmerio.lib.commons.color.ColorUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Custom {@link ModelConverter} that handles {@link UniformPath} fields (and
 * some other types) as plain String schemas in our web service APIs.
 */
public class CustomModelConverter extends ModelResolver {

	/** Constructor */
	public CustomModelConverter() {
		// Passes the shared mapper from JsonUtils to the superclass, so introspection of the other
		// types follows that mapper's configuration.
		super(JsonUtils.getObjectMapper());
	}

	@Override
	public Schema<?> resolve(AnnotatedType type, ModelConverterContext context, Iterator<ModelConverter> chain) {
		// Only SimpleType instances reach the special cases. Other JavaType kinds skip them and go
		// straight to the BeanParam check and the superclass.
		if (type.getType() instanceof SimpleType st) {
			Class<?> cls = st.getRawClass();
			if (UniformPath.class == cls) {
				return new StringSchema();
			}
			// The identity comparison matches only the raw Enum class itself. A concrete enum has
			// its own class, so it falls through to the superclass.
			if (Enum.class == cls) {
				return new StringSchema();
			}
			if (Color.class == cls) {
				return new StringSchema().pattern(ColorUtils.HTML_COLOR_PATTERN.pattern());
			}
			if (UnresolvedCommitDescriptor.class == cls) {
				// The service's commit pattern is placed in the schema, so the accepted string
				// format is documented next to the description.
				return new StringSchema().pattern(UnresolvedCommitDescriptorUtils.SERVICE_COMMIT_PATTERN.pattern())
						.description(
								" This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) "
										+ "for which the data should be provided or \"HEAD\" to refer to the most recent commit. "
										+ "This can optionally be prefixed by the name of the branch, followed by a colon (by default, we use the default branch). "
										+ "You can append a \"p1\" to resolve to the immediate parent of the most recent commit at the given branch/timestamp. "
										+ "p2 would resolve to the parent of the immediate parent and so on. "
										+ "In merge commits, the parent resolution considers only the first parent. "
										+ "A parameter value that uses all features would be \"master:1601637680000p1\"");
			}
			if (UnresolvedBaseline.class == cls) {
				return new StringSchema().description("");
			}
			if (Pattern.class == cls) {
				// Example: a RegExFlags annotation with value Pattern.CASE_INSENSITIVE gives "A
				// case-insensitive Java regex pattern". Without the annotation the text is "A Java
				// regex pattern".
				String description = getPatternDescription(type);
				return new StringSchema().description(description);
			}
		}
		// This runs after the special cases, so an annotated UniformPath still gets its string
		// schema.
		if (getAnnotations(type).map(Annotation::annotationType).anyMatch(BeanParam.class::equals)) {
			return null;
		}
		return super.resolve(type, context, chain);
	}

	/** Get all annotations of the given type. */
	@SuppressWarnings("nullness")
	private static Stream<Annotation> getAnnotations(AnnotatedType type) {
		Annotation[] annotations = type.getCtxAnnotations();
		// Null and empty arrays both give an empty stream, so the caller can apply anyMatch
		// without a null check.
		if (annotations == null || annotations.length == 0) {
			return Stream.empty();
		} else {
			return Arrays.stream(annotations);
		}
	}

	/**
	 * Get documentation string for Java regex pattern depending on additional
	 * annotations.
	 */
	private static String getPatternDescription(AnnotatedType type) {
		int flags = getRegExFlags(type.getCtxAnnotations());

		String flagsString = "";
		// Only the CASE_INSENSITIVE bit changes the text. Any other flag bits are ignored.
		if ((flags & Pattern.CASE_INSENSITIVE) != 0) {
			flagsString = " case-insensitive";
		}

		return "A" + flagsString + " Java regex pattern";
	}

	/**
	 * Extract the {@link RegExFlags#value()} of the given {@link Annotation}s.
	 */
	@SuppressWarnings("nullness")
	private static int getRegExFlags(Annotation[] annotations) {
		if (annotations != null) {
			for (Annotation annotation : annotations) {
				// The first RegExFlags annotation found decides the result.
				if (annotation.annotationType() == RegExFlags.class) {
					return ((RegExFlags) annotation).value();
				}
			}
		}
		// Zero means no flags, which gives the plain description.
		return 0;
	}

}
