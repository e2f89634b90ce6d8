package org.solmerio.lib.commons.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * A new temporary directory that is deleted with all its content on {@link #close()}.
 */
public class SelfDeletingTempDirectory extends File implements AutoCloseable {

	private static final long serialVersionUID = 1L;

	/** Creates a new temporary directory whose name starts with the prefix. */
	public SelfDeletingTempDirectory(String prefix) throws IOException {
		super(Files.createTempDirectory(prefix).toString());
	}

	/** Deletes the directory with all its content. */
	@Override
	public void close() {
		FileSystemUtils.deleteRecursively(this);
	}
}
