package org.solmerio.lib.commons.system;

/**
 * Helpers for information about the running system.
 */
public final class SystemUtils {

	private SystemUtils() {
		// static helpers only
	}

	/** Returns a message explaining that the native library could not be loaded on this system. */
	public static String getUnsatisfiedLinkageErrorMessage(String libraryName) {
		return "Could not load the native library of " + libraryName + " on this system (" + System.getProperty("os.name")
				+ ", " + System.getProperty("os.arch") + "). It may not support this operating system or architecture,"
				+ " or the temporary directory (" + System.getProperty("java.io.tmpdir")
				+ ") may not allow to execute files.";
	}
}
