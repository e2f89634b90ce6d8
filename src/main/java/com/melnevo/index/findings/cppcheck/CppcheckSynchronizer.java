package com.melnevo.index.findings.cppcheck;

import java.io.IOException;

import org.solmerio.lib.commons.io.ProcessUtils;

/** The cppcheck version required. */
public class CppcheckSynchronizer {

	/** JVM property overriding the expected cppcheck version. */
	public static final String EXPECTED_VERSION_PROPERTY = "com.melnevo.cppcheck-version";

	/** The (major) version of cppcheck that is supported. */
	public static final String DEFAULT_EXPECTED_VERSION = "2";

	/** Returns the expected cppcheck version. */
	public static String loadExpectedCppcheckVersion() {
		return System.getProperty(EXPECTED_VERSION_PROPERTY, DEFAULT_EXPECTED_VERSION);
	}

	/**
	 * Runs the configured cppcheck with --version and checks that it has the expected version.
	 *
	 * @throws IOException
	 *             if cppcheck cannot be run.
	 * @throws IllegalStateException
	 *             if it has another version.
	 */
	public static void verifyCppcheckVersion() throws IOException {
		String executable = CppcheckRunner.loadConfiguredCppcheckExe();
		String output;
		try {
			ProcessUtils.ExecutionResult result = ProcessUtils.execute(new ProcessBuilder(executable, "--version"));
			output = result.getStdout() + result.getStderr();
		} catch (IOException e) {
			throw new IOException("Could not run cppcheck executable '" + executable + "': " + e.getMessage(), e);
		}
		if (!output.contains("Cppcheck " + loadExpectedCppcheckVersion())) {
			throw new IllegalStateException("cppcheck executable '" + executable + "' does not have the expected version "
					+ loadExpectedCppcheckVersion() + ". It reports: " + output.trim());
		}
	}
}
