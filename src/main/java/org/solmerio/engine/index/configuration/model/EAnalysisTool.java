package org.solmerio.engine.index.configuration.model;

import com.melnevo.commons.docs.MelnevoDocsReference;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * List of all supported Analysis Tools.
 */
@IndexValueClass(containedInBackup = true)
@ExportToTypeScript
public enum EAnalysisTool {
	/**
	 * Internal text analysis that is always available. As it is part of Melnevo
	 * itself it is marked as internal.
	 */
	MELNEVO("Melnevo", EAnalysisToolCategory.INTERNAL, true, "http://www.vendor.example/",
			ELanguage.values()), //
	/**
	 * Findbugs static code analysis.
	 */
	FINDBUGS("Findbugs/Spotbugs", EAnalysisToolCategory.STATIC_BYTE_CODE_ANALYSIS, false,
			"http://findbugs.sourceforge.net/", //
			ELanguage.JAVA), //
	/**
	 * StyleCop static code analysis
	 */
	STYLECOP("StyleCop", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, true,
			"https://github.com/DotNetAnalyzers/StyleCopAnalyzers", //
			ELanguage.CS), //
	/**
	 * Roslyn analyzer executor
	 */
	RAEX("RAËX – Roslyn Analyzer Executor", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, true,
			"https://github.com/example-vendor/raex", false, ELanguage.CS) {
		// RAEX is the only constant that overrides isAvailable(). The feature toggles are read on
		// every call, not fixed when the class loads.
		@Override
		public boolean isAvailable() {
			// Either toggle alone makes RAEX available. With both off, RAEX is dropped from
			// isAvailableAndSupportsOneOf and getAllToolsFor even for CS.
			return EFeatureToggle.ENABLE_RAEX.isEnabled() || EFeatureToggle.ENABLE_DEV_MODE.isEnabled();
		}
	},
	/**
	 * C# Compiler
	 */
	CS_COMPILER("C# Compiler", EAnalysisToolCategory.COMPILER_WARNINGS, false,
			"http://msdn.microsoft.com/en-us/library/ms228296.aspx",
			ELanguage.CS), //
	/**
	 * FxCop static code analysis.
	 */
	FXCOP("FxCop", EAnalysisToolCategory.STATIC_BYTE_CODE_ANALYSIS, false,
			"http://msdn.microsoft.com/en-us/library/bb429476(v=vs.80).aspx", //
			ELanguage.CS, ELanguage.VB), //
	/**
	 * SpCop static code analysis.
	 */
	SPCOP("SpCop", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false, "http://www.spcaf.com/analyzers/spcop/",
			ELanguage.XML), //
	/**
	 * Clang static analysis
	 */
	CLANG("Clang Static Analyzer", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false,
			"http://clang-analyzer.llvm.org/", //
			ELanguage.CPP, ELanguage.C), //

	/**
	 * Clang-Tidy linter
	 */
	CLANG_TIDY("Clang-Tidy", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, true,
			"https://clang.llvm.org/extra/clang-tidy/", false, //
			ELanguage.CPP, ELanguage.C, ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP), //

	/**
	 * PC-Lint static analysis, mainly for C(++) code.
	 */
	PC_LINT("PC-Lint", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false,
			"http://www.gimpel.com/html/pcl.htm", false, //
			ELanguage.CPP, ELanguage.C), //
	/**
	 * Pylint static code analysis for Python
	 */
	PYLINT("Pylint", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false, "https://pylint.pycqa.org/", //
			ELanguage.PYTHON), //
	/**
	 * Code Inspector by SAP
	 */
	CODE_INSPECTOR("Code Inspector", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false,
			"http://help.sap.com/saphelp_nw75/helpdata/en/49/205531d0fc14cfe10000000a42189b/content.htm", true,//
			ELanguage.ABAP), //
	/**
	 * JaCoCo test coverage
	 */
	JACOCO("JaCoCo", EAnalysisToolCategory.TEST_COVERAGE, false, "http://www.eclemma.org/jacoco/", //
			ELanguage.JAVA, ELanguage.GROOVY, ELanguage.KOTLIN), //
	/**
	 * Cobertura test coverage
	 */
	COBERTURA("Cobertura", EAnalysisToolCategory.TEST_COVERAGE, false, "http://cobertura.github.io/cobertura/", //
			ELanguage.JAVA, ELanguage.CPP, ELanguage.C, ELanguage.CS), //
	/**
	 * OpenCover test coverage
	 */
	OPEN_COVER("OpenCover", EAnalysisToolCategory.TEST_COVERAGE, false, "https://github.com/OpenCover/opencover", //
			ELanguage.CS), //
	/**
	 * Clover test coverage
	 */
	CLOVER("Clover", EAnalysisToolCategory.TEST_COVERAGE, false, "https://www.atlassian.com/de/software/clover", //
			ELanguage.JAVA, ELanguage.GROOVY, ELanguage.PHP), //
	/**
	 * GCOV test coverage
	 */
	GCOV("gcov", EAnalysisToolCategory.TEST_COVERAGE, false, "http://gcc.gnu.org/onlinedocs/gcc/Gcov.html", //
			ELanguage.CPP, ELanguage.C), //
	/**
	 * LCOV test coverage
	 */
	LCOV("lcov", EAnalysisToolCategory.TEST_COVERAGE, false, "http://ltp.sourceforge.net/coverage/lcov.php", //
			ELanguage.JAVASCRIPT, ELanguage.CPP, ELanguage.C), //
	/**
	 * coverage.py test coverage for Python
	 */
	COVERAGE_PY("coverage.py (Cobertura format)", EAnalysisToolCategory.TEST_COVERAGE, false,
			"https://pypi.python.org/pypi/coverage", //
			ELanguage.PYTHON), //
	/**
	 * Visual Studio Test Coverage
	 */
	VISUALSTUDIO_TESTCOVERAGE("Visual Studio Test Coverage", EAnalysisToolCategory.TEST_COVERAGE, false,
			"http://msdn.microsoft.com/en-us/vstudio/", //
			ELanguage.CS, ELanguage.CPP, ELanguage.C, ELanguage.VB), //
	/**
	 * JetBrains dotCover test coverage
	 */
	DOT_COVER("dotCover", EAnalysisToolCategory.TEST_COVERAGE, false, "https://www.jetbrains.com/dotcover/", //
			ELanguage.CS), //
	/**
	 * Baboon test coverage
	 */
	XR_BABOON("XR.Baboon", EAnalysisToolCategory.TEST_COVERAGE, false, "https://github.com/example-user/XR.Baboon", //
			ELanguage.CS), //
	/**
	 * CTC Test Coverage
	 */
	CTC_TESTCOVERAGE("CTC Test Coverage", EAnalysisToolCategory.TEST_COVERAGE, false,
			"http://www.testwell.fi/ctcdesc.html", //
			ELanguage.CPP, ELanguage.C), //
	/**
	 * Bullseye Test Coverage
	 */
	BULLSEYE_TESTCOVERAGE("Bullseye Test Coverage", EAnalysisToolCategory.TEST_COVERAGE, false,
			"http://www.bullseye.com", //
			ELanguage.CPP, ELanguage.C), //
	/**
	 * SAP Code Coverage
	 */
	SAP_SCOV("SAP SCOV", EAnalysisToolCategory.TEST_COVERAGE, false,
			"http://help.sap.com/saphelp_nw75/helpdata/en/49/216c634ab514cde10000000a42189b/content.htm", //
			ELanguage.ABAP), //
	/**
	 * ESLint static JS code analysis
	 */
	ESLINT("ESLint", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, true, "http://eslint.org/", false,
			ELanguage.JAVASCRIPT), //
	/**
	 * ABAPLint static ABAP code analysis
	 */
	ABAPLINT("ABAPLint", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, true,
			"https://github.com/abaplint/abaplint", false, //
			ELanguage.ABAP), //
	/**
	 * Tool entry that allows to add any custom findings uploaded using the
	 * Melnevo Findings Service.
	 */
	CUSTOM("Custom External Findings", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false,
			MelnevoDocsReference.getDocsUrl("reference/ui/project/external-findings-descriptions"), ELanguage.values()),
	/**
	 * Tool entry for findings defined in Roslyn
	 */
	ROSLYN("Roslyn Analyzer Findings", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false,
			"https://github.com/dotnet/roslyn", //
			ELanguage.CS, ELanguage.VB), //
	/**
	 * Cppcheck static code analysis.
	 */
	CPPCHECK("Cppcheck Report Uploads", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false,
			"http://cppcheck.sourceforge.net/", //
			ELanguage.CPP, ELanguage.C), //
	/**
	 * Cppcheck dashboard integration.
	 */
	CPPCHECK_INTERNAL("Cppcheck", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, true, "http://cppcheck.sourceforge.net/", false, //
			ELanguage.CPP, ELanguage.C), //
	/**
	 * Tool entry that allows uploading custom external metrics using the Melnevo
	 * Metrics Service.
	 */
	CUSTOM_METRICS("Custom External Metrics", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false,
			MelnevoDocsReference.getDocsUrl("reference/ui/project/external-metric-descriptions/"), ELanguage.values()),
	/**
	 * PL/SQL Hierarchical Profiler Data
	 */
	PLSQL_HPROF("PL/SQL Hierarchical Profiler", EAnalysisToolCategory.TEST_COVERAGE, false,
			"http://docs.oracle.com/cd/B28359_01/appdev.111/b28424/adfns_profiler.htm#CHDBHDFE", //
			ELanguage.PLSQL),
	/**
	 * Absint Astrée
	 */
	ASTREE("Absint Astrée", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false,
			"https://www.absint.com/astree/index.htm", //
			ELanguage.CPP, ELanguage.C),
	/**
	 * MATLAB Model Advisor checks for Simulink models
	 */
	MODEL_ADVISOR("Model Advisor", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false,
			"https://de.mathworks.com/help/simulink/ug/select-and-run-model-advisor-checks.html", //
			ELanguage.SIMULINK), //
	/**
	 * SonarLint
	 */
	SONAR_LINT("SonarLint", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, true, "https://www.sonarlint.org/",
			ELanguage.JAVA, ELanguage.KOTLIN, ELanguage.PHP, ELanguage.CS),
	/**
	 * Parasoft C/C++test
	 */
	PARASOFT_CPP_TEST("Parasoft C/C++test", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false,
			"https://www.parasoft.com/products/ctest", //
			ELanguage.CPP, ELanguage.C),
	/**
	 * Mypy
	 */
	MYPY("Mypy", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false,
			"http://mypy-lang.org/", //
			ELanguage.PYTHON),
	/**
	 * jQAssistant dashboard integration.
	 */
	JQASSISTANT("jQAssistant", EAnalysisToolCategory.STATIC_BYTE_CODE_ANALYSIS, false, "https://jqassistant.org/", //
			ELanguage.JAVA),
	/**
	 * SwiftLint static code analysis.
	 */
	SWIFT_LINT("SwiftLint", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, true, "https://github.com/realm/SwiftLint", false, //
		ELanguage.SWIFT),
	/**
	 * PSScriptAnalyzer - powershell code analyzer
	 */
	POWERSHELL_SCRIPT_ANALYZER("PowerShellScriptAnalyzer", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, true,
			"https://github.com/PowerShell/PSScriptAnalyzer", //
			ELanguage.POWERSHELL),//
	/**
	 * Enum constants are initialized before the static fields below. That is what lets
	 * CUSTOM_FINDINGS_TOOLS refer to ROSLYN, PARASOFT_CPP_TEST and CUSTOM.
	 */
	;

	/** See {@link #getReadableName()}. */
	private final String readableName;

	/** See {@link #getCategory()}. */
	private final EAnalysisToolCategory category;

	/** See {@link #isInternal()}. */
	private final boolean internal;

	/** See {@link #getUrl()}. */
	private final String url;
	/** See {@link #isEnabledByDefault()}. */
	private final boolean enabledByDefault;

	/**
	 * See {@link #getSupportedLanguages()}. Contains all {@link ELanguage}s (using
	 * Melnevo's own, sometimes not 100% compliant naming) Must be filled
	 * explicitly for all analysis tools maintained by Melnevo.
	 */
	private final Set<ELanguage> supportedLanguages = EnumSet.noneOf(ELanguage.class);

	/**
	 * Analysis tools that report custom findings.
	 */
	public static final Set<EAnalysisTool> CUSTOM_FINDINGS_TOOLS = CollectionUtils.asHashSet(ROSLYN, PARASOFT_CPP_TEST, CUSTOM);

	/**
	 * Constructor
	 *
	 * @param readableName      See {@link #getReadableName()}.
	 * @param category          See {@link #getCategory()}.
	 * @param internal          See {@link #isInternal()}. Also used as
	 *                          {@link #isEnabledByDefault()}.
	 * @param url               See {@link #getUrl()}.
	 * @param supportedLanguage See {@link #getSupportedLanguages()}.
	 */
	private EAnalysisTool(String readableName, EAnalysisToolCategory category, boolean internal, String url,
			ELanguage... supportedLanguage) {
		// The internal flag doubles as enabledByDefault. SONAR_LINT is therefore enabled by
		// default, while CLANG_TIDY needs the other constructor to pass false explicitly.
		this(readableName, category, internal, url, internal, supportedLanguage);
	}

	/**
	 * Constructor
	 *
	 * @param readableName      See {@link #getReadableName()}.
	 * @param category          See {@link #getCategory()}.
	 * @param internal          See {@link #isInternal()}.
	 * @param url               See {@link #getUrl()}.
	 * @param enabledByDefault  See {@link #isEnabledByDefault()}.
	 * @param supportedLanguage See {@link #getSupportedLanguages()}.
	 */
	private EAnalysisTool(String readableName, EAnalysisToolCategory category, boolean internal, String url,
						  boolean enabledByDefault, ELanguage... supportedLanguage) {
		this.readableName = readableName;
		this.category = category;
		this.internal = internal;
		this.url = url;
		this.enabledByDefault = enabledByDefault;
		// The EnumSet is created by the field initializer before this body runs. Repeated
		// languages collapse to one entry, and an empty argument list leaves a tool that supports
		// no language.
		supportedLanguages.addAll(Arrays.asList(supportedLanguage));
	}

	/**
	 * The readable name of the analysis tool used in the UI. Note: this is the same
	 * that is used to create/parse this setting in JSON.
	 */
	public String getReadableName() {
		return readableName;
	}

	/** URL to the website of the tool. */
	public String getUrl() {
		return url;
	}

	/** Returns the category of the tool. */
	public EAnalysisToolCategory getCategory() {
		return category;
	}

	/**
	 * Returns <code>true</code> if this is an internal tool that is always executed.
	 * Otherwise <code>false</code> is returned.
	 */
	public boolean isInternal() {
		return internal;
	}

	/**
	 * Some tools are always available regardless of whether or not the respective
	 * configuration was generated by the config wizard. If this method returns
	 * <code>false</code>, Melnevo assumes that the tool configuration was
	 * generated by the config wizard, therefore making the tool only available if
	 * the wizard stores such a configuration for it.
	 */
	public boolean isAvailable() {
		// This default is true for every tool that does not override it.
		return true;
	}

	/**
	 * Checks {@link #isAvailable()} and {@link #getSupportedLanguages()}
	 */
	public boolean isAvailableAndSupportsOneOf(Collection<ELanguage> languages) {
		// Availability is checked before the languages, so an unavailable tool gives false
		// regardless of what it supports.
		if (!isAvailable()) {
			return false;
		}
		// Any single overlap is enough. An empty collection always gives false.
		for (ELanguage language : languages) {
			if (supportedLanguages.contains(language)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the {@link EAnalysisTool}s which are available, and which
	 * support the given {@link ELanguage}
	 */
	public static Set<EAnalysisTool> getAllToolsFor(ELanguage language) {
		// EnumSet.of rejects a null language with a NullPointerException.
		return getAllToolsFor(EnumSet.of(language));
	}

	/**
	 * Returns the {@link EAnalysisTool}s which are available, and which
	 * support at least one of the given {@link ELanguage}s
	 */
	public static Set<EAnalysisTool> getAllToolsFor(Set<ELanguage> languages) {
		// The EnumSet holds each tool at most once and iterates in declaration order. An empty
		// language set yields an empty result.
		EnumSet<EAnalysisTool> result = EnumSet.noneOf(EAnalysisTool.class);
		for (EAnalysisTool tool : values()) {
			for (ELanguage language : languages) {
				// Each language is tested on its own, so a tool is added as soon as it supports
				// any one of the given languages.
				if (tool.isAvailableAndSupportsOneOf(CollectionUtils.asHashSet(language))) {
					result.add(tool);
				}
			}
		}

		return result;
	}

	/**
	 * @return the {@link ELanguage}s for which this {@link EAnalysisTool} can be
	 *         used to confidently identify at least one problem
	 */
	public UnmodifiableSet<ELanguage> getSupportedLanguages() {
		return CollectionUtils.asUnmodifiable(supportedLanguages);
	}

	/**
	 * Returns true if the tool supports analysis for files ending with the given
	 * path.
	 */
	public boolean supportsAnalysisForPath(String path) {
		// This is true if at least one language the path maps to is supported. A path that maps to
		// no language gives false.
		return !CollectionUtils.intersectionSet(ELanguage.getAllLanguagesForPath(path), supportedLanguages).isEmpty();
	}

	/** Returns whether this tool is enabled by default. */
	public boolean isEnabledByDefault() {
		return enabledByDefault;
	}

	/** Returns the analysis tool's enum entry that has the corresponding <code>readableName</code>. */
	public static EAnalysisTool fromName(String name) {
		// The match ignores case, and the first constant in declaration order wins. A null name
		// never matches, so it returns null just like an unknown name.
		for (EAnalysisTool analysisTool : values()) {
			if (analysisTool.readableName.equalsIgnoreCase(name)) {
				return analysisTool;
			}
		}
		return null;
	}

	/** Returns the subset of tools that should always be displayed in the config wizard. */
	public static Set<EAnalysisTool> getAlwaysAvailableTools() {
		// Internal tools other than MELNEVO are left out: SONAR_LINT is excluded and FINDBUGS is
		// included. isAvailable() is not consulted here. The returned set has no guaranteed order.
		return EnumSet.allOf(EAnalysisTool.class).stream().filter(tool -> !tool.isInternal() || tool == MELNEVO)
				.collect(Collectors.toSet());
	}
}
