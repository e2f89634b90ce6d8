package org.solmerio.lib.commons.assertion;

import java.util.Collection;
import java.util.function.Supplier;

/**
 * Assertions that are always checked (independent of the JVM's -ea flag). A failed assertion throws an
 * {@link AssertionError}. Message suppliers are only called when the assertion fails.
 */
public final class CCSMAssert {

	private CCSMAssert() {
		// static helpers only
	}

	/** Checks that the condition holds. */
	public static void isTrue(boolean condition, String message) {
		if (!condition) {
			throw new AssertionError(message);
		}
	}

	/** Checks that the condition holds. */
	public static void isTrue(boolean condition, Supplier<String> messageSupplier) {
		if (!condition) {
			throw new AssertionError(messageSupplier.get());
		}
	}

	/** Checks that the condition does not hold. */
	public static void isFalse(boolean condition, String message) {
		isTrue(!condition, message);
	}

	/** Checks that the condition does not hold. */
	public static void isFalse(boolean condition, Supplier<String> messageSupplier) {
		isTrue(!condition, messageSupplier);
	}

	/** Checks that the object is not null. */
	public static void isNotNull(Object object) {
		isTrue(object != null, "Object must not be null");
	}

	/** Checks that the object is not null. */
	public static void isNotNull(Object object, String message) {
		isTrue(object != null, message);
	}

	/** Checks that the object is not null. */
	public static void isNotNull(Object object, Supplier<String> messageSupplier) {
		isTrue(object != null, messageSupplier);
	}

	/** Checks that the string is neither null nor empty. */
	public static void isNotEmpty(String string, String message) {
		isTrue(string != null && !string.isEmpty(), message);
	}

	/** Checks that the string is neither null nor empty. */
	public static void isNotEmpty(String string, Supplier<String> messageSupplier) {
		isTrue(string != null && !string.isEmpty(), messageSupplier);
	}

	/** Checks that the collection is neither null nor empty. */
	public static void isNotEmpty(Collection<?> collection, String message) {
		isTrue(collection != null && !collection.isEmpty(), message);
	}

	/** Checks that the object is an instance of the type. */
	public static void isInstanceOf(Object object, Class<?> type) {
		isTrue(type.isInstance(object), () -> "Expected an instance of " + type.getName() + " but got "
				+ (object == null ? "null" : object.getClass().getName()));
	}

	/** Checks that the object is an instance of the type (or null) and returns it cast to the type. */
	public static <T> T checkedCast(Object object, Class<T> type) {
		if (object == null) {
			return null;
		}
		isInstanceOf(object, type);
		return type.cast(object);
	}

	/** Always fails. Declared with a result type so that it may stand where a value is expected. */
	public static <T> T fail(String message) {
		throw new AssertionError(message);
	}

	/** Always fails with the given cause. Declared with a result type so that it may stand where a value is expected. */
	public static <T> T fail(String message, Throwable cause) {
		throw new AssertionError(message, cause);
	}
}
