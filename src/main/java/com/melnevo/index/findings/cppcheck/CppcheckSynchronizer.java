package com.melnevo.index.findings.cppcheck;

import com.melnevo.index.findings.ExternalCppToolSynchronizerBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.FileIncludeLookup;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.io.ProcessUtils;

/**
 * Analysis step that runs cppcheck with the project's checks on the changed C/C++ files (see
 * {@link ExternalCppToolSynchronizerBase}); also the cppcheck version required.
 */
public class CppcheckSynchronizer extends ExternalCppToolSynchronizerBase {

	/** The enabled checks. */
	@StepParameter(value = "checks", optional = true)
	private final List<String> checks = new ArrayList<>();

	/** The checks that are enabled for C files (a regex; empty for all). */
	@StepParameter(value = "enabled-checks-for-c-regex", optional = true)
	private String enabledChecksForCRegex = "";

	/** JVM property overriding the expected cppcheck version. */
	public static final String EXPECTED_VERSION_PROPERTY = "com.melnevo.cppcheck-version";

	/** The (major) version of cppcheck that is supported. */
	public static final String DEFAULT_EXPECTED_VERSION = "2";

	@Override
	protected EAnalysisTool getTool() {
		return EAnalysisTool.CPPCHECK;
	}

	@Override
	protected ListMap<String, IndexFinding> run(List<TokenElementInfo> files, CanonicalFile targetDir,
			BasicTokenElementIndex basicContentIndex, FileIncludeLookup fileIncludeLookup,
			List<String> globalCompilerArguments) throws StorageException, IOException {
		return new CppcheckRunner(basicContentIndex, fileIncludeLookup, contentIndex, getSchedulingCommit())
				.prepareAndRunCppcheck(files, targetDir, checks, enabledChecksForCRegex, globalCompilerArguments, false);
	}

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
