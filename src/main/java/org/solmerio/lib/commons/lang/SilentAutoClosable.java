package org.solmerio.lib.commons.lang;

/**
 * An {@link AutoCloseable} whose close method throws no checked exception.
 */
@FunctionalInterface
public interface SilentAutoClosable extends AutoCloseable {

	@Override
	void close();

	/** Returns a closable that does nothing. */
	static SilentAutoClosable empty() {
		return () -> {
			// nothing to close
		};
	}
}
