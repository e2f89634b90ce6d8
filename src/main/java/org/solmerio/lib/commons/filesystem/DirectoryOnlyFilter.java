/*
 * Filters a file listing down to directories, rejecting plain files.
 */
package org.solmerio.lib.commons.filesystem;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts directories only.
 */
public class DirectoryOnlyFilter implements FileFilter {

	@Override
	public boolean accept(File file) {
		// Paths that do not exist are not directories, so they are rejected too.
		return file.isDirectory();
	}
}
