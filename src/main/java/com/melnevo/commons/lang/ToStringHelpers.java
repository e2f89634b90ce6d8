package com.melnevo.commons.lang;

import com.google.common.base.MoreObjects;
import com.google.common.base.MoreObjects.ToStringHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Helpers for implementing {@link Object#toString()}.
 */
public class ToStringHelpers {

	/**
	 * Returns a helper filled with the names and values of all non-static fields of the object,
	 * including inherited ones, e.g. {@code Foo{name=a, count=1}}.
	 */
	public static ToStringHelper toReflectiveStringHelper(Object object) {
		ToStringHelper helper = MoreObjects.toStringHelper(object);
		for (Class<?> type = object.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
					continue;
				}
				helper.add(field.getName(), readField(field, object));
			}
		}
		return helper;
	}

	private static Object readField(Field field, Object object) {
		try {
			field.setAccessible(true);
			return field.get(object);
		} catch (ReflectiveOperationException | RuntimeException e) {
			return "<inaccessible>";
		}
	}
}
