package org.solmerio.engine.index.util;

import java.io.File;
import java.io.IOException;

import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Creates temporary files within one directory, e.g. the temporary directory of a worker, so that
 * they are removed together with it.
 */
public class TempFileFactory {

	/** The directory holding the temporary files. */
	private final File temporaryDirectory;

	/** Constructor. */
	public TempFileFactory(File temporaryDirectory) {
		this.temporaryDirectory = temporaryDirectory;
	}

	/** Returns the directory holding the temporary files. */
	public File getTemporaryDirectory() {
		return temporaryDirectory;
	}

	/**
	 * Creates a new empty temporary file with the given prefix and suffix (without dot) in the
	 * directory, creating the directory if needed.
	 */
	public File getTempFile(String prefix, String suffix) throws IOException {
		FileSystemUtils.ensureDirectoryExists(temporaryDirectory);
		String fileSuffix = suffix;
		if (suffix != null && !suffix.isEmpty() && !suffix.startsWith(".")) {
			fileSuffix = "." + suffix;
		}
		return File.createTempFile(prefix, fileSuffix, temporaryDirectory);
	}
}
