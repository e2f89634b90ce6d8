package org.solmerio.lib.commons.enums;

/**
 * Helpers for enums that return null instead of throwing for unknown names.
 */
public final class EnumUtils {

	private EnumUtils() {
		// static helpers only
	}

	/** Returns the constant of the given name or null if there is none (or the name is null). */
	public static <E extends Enum<E>> E valueOf(Class<E> enumType, String name) {
		for (E constant : enumType.getEnumConstants()) {
			if (constant.name().equals(name)) {
				return constant;
			}
		}
		return null;
	}

	/** Returns the constant of the given name, compared ignoring case, or null if there is none. */
	public static <E extends Enum<E>> E valueOfIgnoreCase(Class<E> enumType, String name) {
		for (E constant : enumType.getEnumConstants()) {
			if (constant.name().equalsIgnoreCase(name)) {
				return constant;
			}
		}
		return null;
	}

	/** Returns whether there is a constant of the given name. */
	public static <E extends Enum<E>> boolean isValidEnum(Class<E> enumType, String name) {
		return valueOf(enumType, name) != null;
	}
}
