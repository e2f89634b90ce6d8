package com.melnevo.index.findings;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.configuration.CppSystemIncludeDirectories;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/** Handles the include directories of C/C++ code analyzed by external tools. */
public class CppIncludeHandler {

	/**
	 * Returns the compiler arguments ("-I" and directory) for the system include directories configured for the
	 * project; none if the project configures none.
	 */
	public static List<String> determineGlobalCompilerIncludeDirArguments(MetaIndex metaIndex)
			throws StorageException {
		List<String> arguments = new ArrayList<>();
		CppSystemIncludeDirectories directories = metaIndex.getValue(CppSystemIncludeDirectories.class);
		if (directories == null) {
			return arguments;
		}
		for (String directory : StringUtils.splitLinesAsList(directories.toString())) {
			if (!StringUtils.isEmpty(directory.trim())) {
				arguments.add("-I" + directory.trim());
			}
		}
		return arguments;
	}
}
