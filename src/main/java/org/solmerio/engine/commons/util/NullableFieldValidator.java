package org.solmerio.engine.commons.util;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.stream.Stream;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Checks that deserialized objects have all fields set that are not marked as nullable.
 */
public class NullableFieldValidator {

	/** Simple name of the annotations that allow a field to be null. */
	private static final String NULLABLE_ANNOTATION_NAME = "Nullable";

	/**
	 * Throws if the object is null or one of its non-static object fields, including inherited
	 * ones, is null without being annotated {@code @Nullable}. Fields declared by JDK classes
	 * (named modules) are not checked.
	 */
	public static void ensureAllFieldsNonNull(Object object) throws SolmeRioException {
		if (object == null) {
			throw new SolmeRioException("Expected a value, but got none");
		}
		for (Class<?> type = object.getClass(); type != null && !type.getModule().isNamed(); type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic() || field.getType().isPrimitive()
						|| isNullable(field)) {
					continue;
				}
				if (readField(field, object) == null) {
					throw new SolmeRioException("Missing value for field '" + field.getName() + "' of "
							+ object.getClass().getSimpleName());
				}
			}
		}
	}

	/** Returns whether the field or its type use carries a nullable annotation. */
	private static boolean isNullable(Field field) {
		return Stream.concat(Stream.of(field.getAnnotations()), Stream.of(field.getAnnotatedType().getAnnotations()))
				.map(Annotation::annotationType)
				.anyMatch(annotationType -> annotationType.getSimpleName().equals(NULLABLE_ANNOTATION_NAME));
	}

	private static Object readField(Field field, Object object) throws SolmeRioException {
		try {
			field.setAccessible(true);
			return field.get(object);
		} catch (ReflectiveOperationException | RuntimeException e) {
			throw new SolmeRioException("Cannot read field '" + field.getName() + "'", e);
		}
	}
}
