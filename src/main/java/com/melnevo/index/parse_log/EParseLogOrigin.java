package com.melnevo.index.parse_log;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Enum containing all possible origins for {@link ParseLogEntry}'s. */
@ExportToTypeScript
@IndexValueClass
public enum EParseLogOrigin {

	/**
	 * Part of the serializable ParseLogEntry; Java serializes enum constants by name.
	 */
	SCANNER,

	PARSER,

	CLANG_TIDY,

	CPPCHECK,

	POWERSHELL_SCRIPT_ANALYZER,

	PREPROCESSOR
}
