package org.solmerio.lib.commons.filesystem;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

/**
 * Accepts files (not directories) whose name ends with one of the given extensions (given without dot,
 * compared ignoring case).
 */
public class FileExtensionFilter implements FileFilter {

	/** The accepted extensions, in lower case and with a leading dot. */
	private final String[] suffixes;

	/** Constructor. */
	public FileExtensionFilter(String... extensions) {
		suffixes = new String[extensions.length];
		for (int i = 0; i < extensions.length; i++) {
			suffixes[i] = "." + extensions[i].toLowerCase(Locale.ROOT);
		}
	}

	@Override
	public boolean accept(File file) {
		if (file.isDirectory()) {
			return false;
		}
		String name = file.getName().toLowerCase(Locale.ROOT);
		for (String suffix : suffixes) {
			if (name.endsWith(suffix)) {
				return true;
			}
		}
		return false;
	}
}
