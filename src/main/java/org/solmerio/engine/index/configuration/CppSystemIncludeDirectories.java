package org.solmerio.engine.index.configuration;

import java.io.Serializable;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The include directories for C/C++ system headers of a project, stored in the project's meta
 * index. The directories are given one per line.
 */
@IndexValueClass(containedInBackup = true)
public class CppSystemIncludeDirectories implements Serializable {

	/** Serial UID */
	private static final long serialVersionUID = 1L;

	/** The usual system include directories on Unix-like systems. */
	public static final String DEFAULT_DIRECTORIES = "/usr/include\n/usr/local/include";

	/** The directories, one per entry. */
	private final List<String> directories;

	/** Constructor from the option text (one directory per line). */
	public CppSystemIncludeDirectories(String directoriesText) {
		this.directories = CollectionUtils.parseMultiValueStringToList(directoriesText, true);
	}

	@Override
	public String toString() {
		return String.join("\n", directories);
	}
}
