package com.melnevo.index.findings.clangtidy;

import com.melnevo.index.findings.ExternalCppToolSynchronizerBase;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
 * Analysis step that runs clang-tidy with the project's checks and check options on the changed C/C++ files (see
 * {@link ExternalCppToolSynchronizerBase}); also the clang-tidy version required and the selection of clang-tidy
 * checks.
 */
public class ClangTidySynchronizer extends ExternalCppToolSynchronizerBase {

	/** The enabled checks. */
	@StepParameter(value = "checks", optional = true)
	private final List<String> checks = new ArrayList<>();

	/** The check options, each "name,value". */
	@StepParameter(value = "check-options", optional = true)
	private final List<String> checkOptions = new ArrayList<>();

	/** The checks that are enabled for C files (a regex; empty for all). */
	@StepParameter(value = "enabled-checks-for-c-regex", optional = true)
	private String enabledChecksForCRegex = "";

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

	@Override
	protected EAnalysisTool getTool() {
		return EAnalysisTool.CLANG_TIDY;
	}

	@Override
	protected ListMap<String, IndexFinding> run(List<TokenElementInfo> files, CanonicalFile targetDir,
			BasicTokenElementIndex basicContentIndex, FileIncludeLookup fileIncludeLookup,
			List<String> globalCompilerArguments) throws StorageException, IOException {
		Map<String, String> options = new HashMap<>();
		for (String option : checkOptions) {
			int comma = option.indexOf(',');
			options.put(option.substring(0, comma), option.substring(comma + 1));
		}
		return new ClangTidyRunner(basicContentIndex, fileIncludeLookup, contentIndex, getSchedulingCommit(), options)
				.prepareAndRunClangTidy(files, targetDir, buildCheckSelectors(checks), enabledChecksForCRegex,
						globalCompilerArguments, false);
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
