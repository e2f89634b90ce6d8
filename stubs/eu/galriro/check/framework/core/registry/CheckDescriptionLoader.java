// Stand-in for the check framework's check description loader (the maker's language engine is not served).
package eu.galriro.check.framework.core.registry;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

/** Loads the descriptions (markdown) of checks from the class path. */
public class CheckDescriptionLoader {

	/** Returns the description at the given path, relative to the given class (as for {@link Class#getResource}). */
	public static Optional<String> getCheckDescription(Class<?> contextClass, String path) {
		try (InputStream stream = contextClass.getResourceAsStream(path)) {
			if (stream == null) {
				return Optional.empty();
			}
			return Optional.of(new String(stream.readAllBytes(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			return Optional.empty();
		}
	}
}
