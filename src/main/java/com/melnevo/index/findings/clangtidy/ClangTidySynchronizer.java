package com.melnevo.index.findings.clangtidy;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.IOException;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.io.ProcessUtils;

/** The clang-tidy version required and the selection of clang-tidy checks. */
public class ClangTidySynchronizer {

	/** JVM property overriding the expected clang-tidy version. */
	public static final String EXPECTED_VERSION_PROPERTY = "com.melnevo.clang-tidy-version";

	/** The (major) version of clang-tidy that is supported. */
	public static final String DEFAULT_EXPECTED_VERSION = "13";

	/** Returns the expected clang-tidy version. */
	public static String loadExpectedClangTidyVersion() {
		return System.getProperty(EXPECTED_VERSION_PROPERTY, DEFAULT_EXPECTED_VERSION);
	}

	/**
	 * Runs the configured clang-tidy with --version and checks that it has the expected version.
	 *
	 * @throws IOException
	 *             if clang-tidy cannot be run.
	 * @throws IllegalStateException
	 *             if it has another version.
	 */
	public static void verifyClangTidyVersion() throws IOException {
		String executable = ClangTidyRunner.loadConfiguredClangTidyExe();
		String output;
		try {
			ProcessUtils.ExecutionResult result = ProcessUtils.execute(new ProcessBuilder(executable, "--version"));
			output = result.getStdout() + result.getStderr();
		} catch (IOException e) {
			throw new IOException("Could not run clang-tidy executable '" + executable + "': " + e.getMessage(), e);
		}
		if (!output.contains("version " + loadExpectedClangTidyVersion())) {
			throw new IllegalStateException("clang-tidy executable '" + executable + "' does not have the expected version "
					+ loadExpectedClangTidyVersion() + ". It reports: " + output.trim());
		}
	}

	/** Returns the clang-tidy check selector (all checks disabled but the given ones) for C and C++. */
	public static Map<ELanguage, String> buildCheckSelectors(List<String> checks) {
		String selector = "-*," + String.join(",", checks);
		Map<ELanguage, String> selectors = new EnumMap<>(ELanguage.class);
		for (ELanguage language : List.of(ELanguage.C, ELanguage.CPP, ELanguage.OBJECTIVE_C,
				ELanguage.OBJECTIVE_CPP)) {
			selectors.put(language, selector);
		}
		return selectors;
	}
}
