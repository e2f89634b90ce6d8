package com.melnevo.index.findings.cppcheck;

import com.melnevo.index.findings.ExternalCppToolRunnerBase;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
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
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.resources.Resource;

/** Runs cppcheck on C/C++ files of a project (see {@link ExternalCppToolRunnerBase}). */
public class CppcheckRunner extends ExternalCppToolRunnerBase {

	/** JVM property naming the cppcheck executable. */
	public static final String EXECUTABLE_PROPERTY = "com.melnevo.cppcheck-exe";

	/** The executable used if the property is not set. */
	public static final String DEFAULT_EXECUTABLE = "cppcheck";

	/** Name of the file the command is written to. */
	public static final String COMMAND_FILE_NAME = "CppcheckCommand.txt";

	/** Prefix of the IDs of the MISRA checks, which need the MISRA addon. */
	private static final String MISRA_CHECK_PREFIX = "misra-";

	/** Resource (and file) holding the rule texts of the MISRA checks, in the format of the MISRA addon. */
	private static final String MISRA_RULE_TEXTS = "misra-rule-texts.txt";

	/** File name of the configuration of the MISRA addon. */
	private static final String MISRA_ADDON_CONFIGURATION = "misra.json";

	/** Category of the findings. */
	private static final String FINDINGS_CATEGORY = "Cppcheck";

	/** The checks whose findings are reported in the current run, by uniform path of the analyzed file. */
	private final Map<String, List<String>> enabledChecks = new HashMap<>();

	/** Constructor. */
	public CppcheckRunner(BasicTokenElementIndex basicContentIndex, FileIncludeLookup fileIncludeLookup,
			TokenElementIndex contentIndex, CommitDescriptor commit) {
		super(basicContentIndex, fileIncludeLookup, contentIndex, commit);
	}

	/** Returns the configured cppcheck executable. */
	public static String loadConfiguredCppcheckExe() {
		return System.getProperty(EXECUTABLE_PROPERTY, DEFAULT_EXECUTABLE);
	}

	/**
	 * Writes the files into the target directory and the cppcheck command to {@value #COMMAND_FILE_NAME}; unless only
	 * prepared, runs cppcheck and returns the findings of the selected checks by uniform path.
	 */
	public ListMap<String, IndexFinding> prepareAndRunCppcheck(List<TokenElementInfo> files, CanonicalFile targetDir,
			List<String> checks, String enabledChecksForCRegex, List<String> globalCompilerArguments,
			boolean prepareOnly) throws StorageException, IOException {
		File checkDir = writeFiles(files, targetDir);
		enabledChecks.clear();
		List<List<String>> commands = new ArrayList<>();
		for (TokenElementInfo file : files) {
			List<String> fileChecks = filterChecksForLanguage(checks, file, enabledChecksForCRegex);
			enabledChecks.put(file.getUniformPath(), fileChecks);
			List<String> command = new ArrayList<>();
			command.add(loadConfiguredCppcheckExe());
			command.add("--enable=all");
			command.add("--quiet");
			command.add("--template={file}:{line}:{column}: {severity}: {message} [{id}]");
			if (fileChecks.stream().anyMatch(check -> check.startsWith(MISRA_CHECK_PREFIX))) {
				command.add("--addon=" + writeMisraAddonConfiguration(checkDir));
			}
			if (getLanguageArguments(file).contains("c")) {
				command.add("--language=c");
			} else {
				command.add("--language=c++");
			}
			command.addAll(globalCompilerArguments);
			command.add(file.getUniformPath());
			commands.add(command);
		}
		return runCommands(commands, checkDir, COMMAND_FILE_NAME, FINDINGS_CATEGORY, prepareOnly);
	}

	/**
	 * Writes the rule texts of the MISRA checks and the configuration of the MISRA addon that reads them into the
	 * directory and returns the configuration's file name.
	 */
	private static String writeMisraAddonConfiguration(File checkDir) throws IOException {
		File ruleTexts = new File(checkDir, MISRA_RULE_TEXTS);
		FileSystemUtils.writeFile(ruleTexts, Resource.of(CppcheckRunner.class, MISRA_RULE_TEXTS).getContent());
		FileSystemUtils.writeFile(new File(checkDir, MISRA_ADDON_CONFIGURATION), "{\"script\": \"misra\", \"args\": "
				+ "[\"--rule-texts=" + ruleTexts.getAbsolutePath().replace('\\', '/') + "\"]}");
		return MISRA_ADDON_CONFIGURATION;
	}

	@Override
	protected boolean acceptsCheck(String path, String check) {
		return enabledChecks.getOrDefault(path, List.of()).contains(check);
	}

	/** The message of a MISRA check is the text of its rule. */
	@Override
	protected String createMessage(String check, String toolMessage) {
		if (check.startsWith(MISRA_CHECK_PREFIX)) {
			return toolMessage.trim();
		}
		return toolMessage;
	}
}
