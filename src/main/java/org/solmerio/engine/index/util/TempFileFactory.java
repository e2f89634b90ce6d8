package org.solmerio.engine.index.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.solmerio.lib.commons.filesystem.CanonicalFile;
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

	/**
	 * Returns the directory holding the temporary files, creating it if needed.
	 *
	 * @throws UncheckedIOException if the directory cannot be created.
	 */
	public CanonicalFile getTemporaryDirectory() {
		try {
			FileSystemUtils.ensureDirectoryExists(temporaryDirectory);
			return new CanonicalFile(temporaryDirectory);
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot create temporary directory " + temporaryDirectory, e);
		}
	}

	/**
	 * Creates a new empty temporary file with the given prefix and suffix (without dot) in the
	 * directory. The caller deletes it when done.
	 *
	 * @throws UncheckedIOException if the file cannot be created.
	 */
	public CanonicalFile getTempFile(String prefix, String suffix) {
		String fileSuffix = suffix;
		if (suffix != null && !suffix.isEmpty() && !suffix.startsWith(".")) {
			fileSuffix = "." + suffix;
		}
		try {
			return new CanonicalFile(File.createTempFile(prefix, fileSuffix, getTemporaryDirectory()));
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot create temporary file in " + temporaryDirectory, e);
		}
	}
}
