package com.melnevo.index.findings.clangtidy;

import com.melnevo.index.findings.ExternalCppToolRunnerBase;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.FileIncludeLookup;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.filesystem.CanonicalFile;

/** Runs clang-tidy on C/C++ files of a project (see {@link ExternalCppToolRunnerBase}). */
public class ClangTidyRunner extends ExternalCppToolRunnerBase {

	/** JVM property naming the clang-tidy executable. */
	public static final String EXECUTABLE_PROPERTY = "com.melnevo.clang-tidy-exe";

	/** The executable used if the property is not set. */
	public static final String DEFAULT_EXECUTABLE = "clang-tidy-13";

	/** Name of the file the command is written to. */
	public static final String COMMAND_FILE_NAME = "ClangTidyCommand.txt";

	/** The checks of the compiler's diagnostics. */
	private static final String COMPILER_DIAGNOSTICS = "clang-diagnostic-*";

	/** Category of the findings. */
	private static final String FINDINGS_CATEGORY = "Clang-Tidy";

	/** The options of the checks by option name. */
	private final Map<String, String> checkOptions;

	/** Constructor. */
	public ClangTidyRunner(BasicTokenElementIndex basicContentIndex, FileIncludeLookup fileIncludeLookup,
			TokenElementIndex contentIndex, CommitDescriptor commit, Map<String, String> checkOptions) {
		super(basicContentIndex, fileIncludeLookup, contentIndex, commit);
		this.checkOptions = checkOptions;
	}

	/** Returns the configured clang-tidy executable. */
	public static String loadConfiguredClangTidyExe() {
		return System.getProperty(EXECUTABLE_PROPERTY, DEFAULT_EXECUTABLE);
	}

	/**
	 * Writes the files into the target directory and the clang-tidy command to {@value #COMMAND_FILE_NAME}; unless
	 * only prepared, runs clang-tidy and returns its findings by uniform path.
	 */
	public ListMap<String, IndexFinding> prepareAndRunClangTidy(List<TokenElementInfo> files, CanonicalFile targetDir,
			Map<ELanguage, String> checkSelectorByLanguage, String enabledChecksForCRegex,
			List<String> globalCompilerArguments, boolean prepareOnly) throws StorageException, IOException {
		File checkDir = writeFiles(files, targetDir);
		List<List<String>> commands = new ArrayList<>();
		for (TokenElementInfo file : files) {
			String selector = checkSelectorByLanguage.getOrDefault(file.getLanguage(),
					checkSelectorByLanguage.get(ELanguage.CPP));
			List<String> checks = new ArrayList<>(List.of(selector.split(",")));
			checks.remove("-*");
			checks = filterChecksForLanguage(checks, file, enabledChecksForCRegex);
			// the compiler's own warnings stay reported (e.g. a non-void function without return)
			checks.add(0, "-*");
			checks.add(1, COMPILER_DIAGNOSTICS);
			List<String> command = new ArrayList<>();
			command.add(loadConfiguredClangTidyExe());
			command.add("--checks=" + String.join(",", checks));
			command.add("--config=" + createConfig());
			command.add(file.getUniformPath());
			command.add("--");
			command.addAll(getLanguageArguments(file));
			command.addAll(globalCompilerArguments);
			commands.add(command);
		}
		return runCommands(commands, checkDir, COMMAND_FILE_NAME, FINDINGS_CATEGORY, prepareOnly);
	}

	/** Returns the clang-tidy configuration holding the check options. */
	private String createConfig() {
		List<String> options = new ArrayList<>();
		checkOptions.forEach((key, value) -> options.add("{key: " + key + ", value: " + value + "}"));
		return "{CheckOptions: [" + String.join(", ", options) + "]}";
	}
}
