/*
 * Deep-copies a serializable object by writing it into an in-memory byte array with Java
 * serialization and reading it back, looking up classes through the object's own class loader
 * first.
 */
package org.solmerio.lib.commons.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Helpers for Java serialization.
 */
public final class SerializationUtils {

	private SerializationUtils() {
		// static helpers only
	}

	/** Returns a deep copy of the object, made by serializing and deserializing it. */
	@SuppressWarnings("unchecked")
	public static <T extends Serializable> T cloneBySerialization(T object) {
		// A null input returns null without creating any stream.
		if (object == null) {
			return null;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream output = new ObjectOutputStream(bytes)) {
			output.writeObject(object);
		} catch (IOException e) {
			throw new IllegalStateException("Could not serialize " + object.getClass().getName(), e);
		}
		// Classes are resolved here first, so types visible only to this loader can still be read
		// back.
		ClassLoader classLoader = object.getClass().getClassLoader();
		try (ObjectInputStream input = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())) {
			@Override
			protected Class<?> resolveClass(java.io.ObjectStreamClass description)
					throws IOException, ClassNotFoundException {
				try {
					// Passing false loads the class without running its static initializers; if
					// this loader cannot find it, the default lookup is tried.
					return Class.forName(description.getName(), false, classLoader);
				} catch (ClassNotFoundException e) {
					return super.resolveClass(description);
				}
			}
		}) {
			return (T) input.readObject();
		} catch (IOException | ClassNotFoundException e) {
			// Read and write failures both surface as IllegalStateException, so callers handle no
			// checked exception.
			throw new IllegalStateException("Could not deserialize " + object.getClass().getName(), e);
		}
	}
}
