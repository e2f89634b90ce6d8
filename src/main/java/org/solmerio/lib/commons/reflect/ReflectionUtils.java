package org.solmerio.lib.commons.reflect;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Static helper methods for reflection.
 */
public final class ReflectionUtils {

	/** Maps primitive types to their wrapper types. */
	private static final Map<Class<?>, Class<?>> WRAPPER_TYPES = Map.of(boolean.class, Boolean.class, byte.class,
			Byte.class, short.class, Short.class, int.class, Integer.class, long.class, Long.class, float.class,
			Float.class, double.class, Double.class, char.class, Character.class);

	private ReflectionUtils() {
		// static helpers only
	}

	/** Returns all fields declared by the class and its superclasses (the class's own first). */
	public static List<Field> getAllFields(Class<?> type) {
		List<Field> result = new ArrayList<>();
		for (Class<?> current = type; current != null; current = current.getSuperclass()) {
			result.addAll(List.of(current.getDeclaredFields()));
		}
		return result;
	}

	/** Returns the field of the given name declared by the class or a superclass, or null if there is none. */
	public static Field getField(Class<?> type, String name) {
		for (Field field : getAllFields(type)) {
			if (field.getName().equals(name)) {
				return field;
			}
		}
		return null;
	}

	/**
	 * Returns the annotation of the given type on the class, or else on its nearest superclass or interface that
	 * has it, or null.
	 */
	public static <A extends Annotation> A getAnnotation(Class<?> type, Class<A> annotationType) {
		if (type == null) {
			return null;
		}
		A annotation = type.getAnnotation(annotationType);
		if (annotation != null) {
			return annotation;
		}
		for (Class<?> interfaceType : type.getInterfaces()) {
			annotation = getAnnotation(interfaceType, annotationType);
			if (annotation != null) {
				return annotation;
			}
		}
		return getAnnotation(type.getSuperclass(), annotationType);
	}

	/** Returns the object cast to the type if it is an instance of it, else null. */
	public static <T> T castIfPossible(Object object, Class<T> type) {
		if (type.isInstance(object)) {
			return type.cast(object);
		}
		return null;
	}

	/**
	 * Converts the string to the type. Supported are strings, primitives and their wrappers, enums (by constant
	 * name, case ignored if no exact match) and types with a static {@code valueOf(String)} method or a public
	 * constructor taking a string.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static <T> T convertString(String value, Class<T> type) throws TypeConversionException {
		Class<?> targetType = WRAPPER_TYPES.getOrDefault(type, type);
		try {
			if (targetType == String.class || targetType == Object.class) {
				return (T) value;
			}
			if (targetType == Boolean.class) {
				if (!"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value)) {
					throw new TypeConversionException("Not a boolean value: " + value);
				}
				return (T) Boolean.valueOf(value);
			}
			if (targetType == Character.class) {
				if (value.length() != 1) {
					throw new TypeConversionException("Not a single character: " + value);
				}
				return (T) Character.valueOf(value.charAt(0));
			}
			if (targetType.isEnum()) {
				return (T) convertToEnum(value, (Class<? extends Enum>) targetType);
			}
			Method valueOf = findValueOfMethod(targetType);
			if (valueOf != null) {
				return (T) valueOf.invoke(null, value.trim());
			}
			return (T) targetType.getConstructor(String.class).newInstance(value);
		} catch (InvocationTargetException e) {
			throw new TypeConversionException("Cannot convert '" + value + "' to " + type.getName() + ": "
					+ e.getCause().getMessage(), e.getCause());
		} catch (ReflectiveOperationException | IllegalArgumentException e) {
			throw new TypeConversionException("Cannot convert '" + value + "' to " + type.getName(), e);
		}
	}

	private static <E extends Enum<E>> E convertToEnum(String value, Class<E> type) throws TypeConversionException {
		for (E constant : type.getEnumConstants()) {
			if (constant.name().equals(value)) {
				return constant;
			}
		}
		for (E constant : type.getEnumConstants()) {
			if (constant.name().equalsIgnoreCase(value)) {
				return constant;
			}
		}
		throw new TypeConversionException("No constant '" + value + "' in enum " + type.getName());
	}

	private static Method findValueOfMethod(Class<?> type) {
		try {
			Method method = type.getMethod("valueOf", String.class);
			if (Modifier.isStatic(method.getModifiers()) && type.isAssignableFrom(method.getReturnType())) {
				return method;
			}
		} catch (NoSuchMethodException e) {
			// no such method: the caller tries a constructor
		}
		return null;
	}
}
