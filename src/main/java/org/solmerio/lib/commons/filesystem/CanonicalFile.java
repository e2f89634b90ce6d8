package org.solmerio.lib.commons.filesystem;

import java.io.File;
import java.io.IOException;

/**
 * A file whose path is canonical (absolute, without "." or ".." and with symbolic links resolved).
 */
public class CanonicalFile extends File {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public CanonicalFile(File file) throws IOException {
		super(file.getCanonicalPath());
	}

	/** Deletes the file, or the directory with all its content, if it exists. */
	public void deleteIfExistsRecursive() {
		FileSystemUtils.deleteRecursively(this);
	}
}
