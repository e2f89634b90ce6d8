// Stand-in for the check framework's language enumeration (the maker's language engine is not served).
package eu.galriro.check.framework.scanner;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

/** The programming languages known to the scanner, with their readable names and file extensions. */
public enum ELanguage {

	/** Java */
	JAVA("Java", "java"),
	/** C++ */
	CPP("C/C++", "cpp", "cc", "cxx", "c++", "hpp", "hh", "hxx", "h", "inl", "ipp", "tpp"),
	/** C */
	C("C", "c", "h"),
	/** C++/CLI */
	CPP_MS_CLI("C++/CLI"),
	/** C# */
	CS("C#", "cs"),
	/** Objective-C */
	OBJECTIVE_C("Objective-C", "m"),
	/** Objective-C++ */
	OBJECTIVE_CPP("Objective-C++", "mm"),
	/** OpenCL */
	OPEN_CL("OpenCL", "cl"),
	/** JavaScript and TypeScript */
	JAVASCRIPT("JavaScript/TypeScript", "js", "jsx", "ts", "tsx", "mjs", "cjs", "vue"),
	/** Visual Basic */
	VB("Visual Basic", "vb", "bas", "frm", "cls"),
	/** Python */
	PYTHON("Python", "py"),
	/** Swift */
	SWIFT("Swift", "swift"),
	/** PHP */
	PHP("PHP", "php", "php3", "php4", "php5", "phtml"),
	/** Kotlin */
	KOTLIN("Kotlin", "kt", "kts"),
	/** Groovy */
	GROOVY("Groovy", "groovy", "gradle"),
	/** Xtend */
	XTEND("Xtend", "xtend"),
	/** Dart */
	DART("Dart", "dart"),
	/** Go */
	GO("Go", "go"),
	/** Ada */
	ADA("Ada", "ada", "adb", "ads"),
	/** ABAP */
	ABAP("ABAP", "abap"),
	/** COBOL */
	COBOL("COBOL", "cbl", "cob", "cpy"),
	/** PL/SQL */
	PLSQL("PL/SQL", "sql", "pls", "pks", "pkb", "plb"),
	/** PowerShell */
	POWERSHELL("PowerShell", "ps1", "psm1", "psd1"),
	/** IEC 61131-3 structured text */
	IEC61131("IEC 61131-3 ST", "st", "iecst"),
	/** Matlab */
	MATLAB("Matlab", "m"),
	/** Simulink models */
	SIMULINK("Simulink", "mdl", "slx", "sldd"),
	/** XML */
	XML("XML", "xml"),
	/** Plain text */
	TEXT("Text", "txt"),
	/** Natural language requirements */
	NL_REQUIREMENTS("Requirements"),
	/** Natural language issues */
	NL_ISSUES("Issues"),
	/** Natural language test cases */
	NL_TESTS("Tests"),
	/** Line based fallback for all other files */
	LINE("Line");

	/** The languages that are not shown to users as a language of their own. */
	private static final Set<ELanguage> HIDDEN = EnumSet.of(CPP_MS_CLI, NL_REQUIREMENTS, NL_ISSUES, NL_TESTS);

	private final String readableName;

	private final String[] fileExtensions;

	ELanguage(String readableName, String... fileExtensions) {
		this.readableName = readableName;
		this.fileExtensions = fileExtensions;
	}

	/** Returns the human readable name of the language. */
	public String getReadableName() {
		return readableName;
	}

	/** Returns the file extensions (without dot) of the language. */
	public String[] getFileExtensions() {
		return fileExtensions.clone();
	}

	/** Returns whether keywords and identifiers of the language are told apart by case. */
	public boolean isCaseSensitive() {
		return !ScannerUtils.CASE_INSENSITIVE.contains(this);
	}

	/** Returns whether this is C or C++ (with C++/CLI). */
	public boolean isCppOrC() {
		return this == C || this == CPP || this == CPP_MS_CLI;
	}

	/** Returns whether this is Objective-C or Objective-C++. */
	public boolean isObjectiveCOrObjectiveCpp() {
		return this == OBJECTIVE_C || this == OBJECTIVE_CPP;
	}

	/** Returns the languages that users can choose in a project. */
	public static ELanguage[] getUserVisibleLanguages() {
		return EnumSet.complementOf(EnumSet.copyOf(HIDDEN)).toArray(new ELanguage[0]);
	}

	/** Returns all languages that claim the extension of the given path; empty if there is none. */
	public static Set<ELanguage> getAllLanguagesForPath(String path) {
		Set<ELanguage> result = EnumSet.noneOf(ELanguage.class);
		String extension = getExtension(path);
		if (extension == null) {
			return result;
		}
		for (ELanguage language : values()) {
			for (String candidate : language.fileExtensions) {
				if (candidate.equals(extension)) {
					result.add(language);
				}
			}
		}
		return result;
	}

	/**
	 * Returns the first language that claims the extension of the given path; {@link #LINE}, the fallback for all other
	 * files, if none does.
	 */
	public static ELanguage fromPath(String path) {
		Set<ELanguage> languages = getAllLanguagesForPath(path);
		if (languages.isEmpty()) {
			return LINE;
		}
		return languages.iterator().next();
	}

	private static String getExtension(String path) {
		if (path == null) {
			return null;
		}
		String name = path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
		int dot = name.lastIndexOf('.');
		if (dot < 0) {
			return null;
		}
		return name.substring(dot + 1).toLowerCase(Locale.ROOT);
	}
}
