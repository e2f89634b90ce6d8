package com.melnevo.index.findings;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.FileIncludeLookup;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.utils.CppIncludeTokenScanner;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.io.ProcessUtils;

/**
 * Base of the runners of external C/C++ analysis tools (clang-tidy, cppcheck). A runner writes the analyzed files and
 * the files they include into the "check" directory of a target directory, writes the command it runs to a text file
 * there and, unless only the setup is prepared, runs the tool and reads its diagnostics as findings.
 */
public abstract class ExternalCppToolRunnerBase {

	/** Name of the directory the files are written to. */
	public static final String CHECK_DIRECTORY_NAME = "check";

	/** A diagnostic line: file, line, column, severity, message and (optionally) the check in brackets. */
	private static final Pattern DIAGNOSTIC_PATTERN = Pattern
			.compile("^(.+?):(\\d+):(\\d+): (warning|error|style|performance|portability|information):(.*?)(\\[([^\\]]+)\\])?$");

	/** The content of all files (to resolve included files). */
	private final BasicTokenElementIndex basicContentIndex;

	/** Resolves includes to uniform paths. */
	private final FileIncludeLookup fileIncludeLookup;

	/** The content of the analyzed files. */
	protected final TokenElementIndex contentIndex;

	/** The commit the files are analyzed at. */
	protected final CommitDescriptor commit;

	/** Constructor. */
	protected ExternalCppToolRunnerBase(BasicTokenElementIndex basicContentIndex, FileIncludeLookup fileIncludeLookup,
			TokenElementIndex contentIndex, CommitDescriptor commit) {
		this.basicContentIndex = basicContentIndex;
		this.fileIncludeLookup = fileIncludeLookup;
		this.contentIndex = contentIndex;
		this.commit = commit;
	}

	/**
	 * Writes the files and (transitively) the project files they include below the check directory and returns that
	 * directory.
	 */
	protected File writeFiles(List<TokenElementInfo> files, CanonicalFile targetDir)
			throws StorageException, IOException {
		File checkDir = new File(targetDir, CHECK_DIRECTORY_NAME);
		Set<String> written = new LinkedHashSet<>();
		Deque<BasicTokenElementInfo> toWrite = new ArrayDeque<>(files);
		while (!toWrite.isEmpty()) {
			BasicTokenElementInfo file = toWrite.poll();
			if (!written.add(file.getUniformPath())) {
				continue;
			}
			File target = new File(checkDir, file.getUniformPath());
			FileSystemUtils.ensureDirectoryExists(target.getParentFile());
			FileSystemUtils.writeFile(target, file.getText());
			if (file instanceof TokenElementInfo tokenElement) {
				for (String include : CppIncludeTokenScanner.extractIncludeNamesFromTokens(tokenElement.getTokens())) {
					Optional<String> includedPath = fileIncludeLookup.resolveIncludeToUniformPath(include,
							file.getUniformPath());
					if (includedPath.isPresent() && !written.contains(includedPath.get())) {
						BasicTokenElementInfo included = contentIndex.getValue(includedPath.get());
						if (included == null) {
							included = basicContentIndex.getTokenElement(includedPath.get());
						}
						if (included != null) {
							toWrite.add(included);
						}
					}
				}
			}
		}
		return checkDir;
	}

	/** Returns the compiler language argument for the file's language. */
	protected static List<String> getLanguageArguments(TokenElementInfo file) {
		if (file.getLanguage() == ELanguage.C || file.getUniformPath().endsWith(".c")) {
			return List.of("-x", "c");
		}
		return List.of("-x", "c++");
	}

	/**
	 * Writes the commands (one a line) to the command file in the check directory and, unless only prepared, runs
	 * them in that directory and returns the findings of their output by uniform path.
	 */
	protected ListMap<String, IndexFinding> runCommands(List<List<String>> commands, File checkDir,
			String commandFileName, String category, boolean prepareOnly) throws IOException {
		List<String> commandLines = new ArrayList<>();
		for (List<String> command : commands) {
			commandLines.add(String.join(" ", command));
		}
		FileSystemUtils.writeFile(new File(checkDir, commandFileName), String.join("\n", commandLines));
		ListMap<String, IndexFinding> findings = new ListMap<>();
		if (prepareOnly) {
			return findings;
		}
		Map<String, Boolean> seen = new HashMap<>();
		for (List<String> command : commands) {
			ProcessUtils.ExecutionResult result = ProcessUtils.execute(new ProcessBuilder(command).directory(checkDir));
			parseDiagnostics(result.getStdout() + "\n" + result.getStderr(), checkDir, category, findings, seen);
		}
		return findings;
	}

	/** Reads the diagnostic lines of the output that were not seen before as findings (the check name is the group). */
	private void parseDiagnostics(String output, File checkDir, String category,
			ListMap<String, IndexFinding> findings, Map<String, Boolean> seen) {
		String checkDirPath = checkDir.getAbsolutePath().replace('\\', '/') + "/";
		for (String line : output.split("\\R")) {
			Matcher matcher = DIAGNOSTIC_PATTERN.matcher(line);
			if (!matcher.matches()) {
				continue;
			}
			String path = matcher.group(1).replace('\\', '/');
			if (path.startsWith(checkDirPath)) {
				path = path.substring(checkDirPath.length());
			}
			int lineNumber = Integer.parseInt(matcher.group(2));
			String check = matcher.group(7);
			if (check == null) {
				check = matcher.group(4);
			}
			if (!acceptsCheck(path, check) || seen.put(path + ":" + lineNumber + ":" + line, true) != null) {
				continue;
			}
			TextRegionLocation location = new TextRegionLocation(path, -1, -1, lineNumber, lineNumber);
			findings.add(path, new IndexFinding(check, category, createMessage(check, matcher.group(5)), location));
		}
	}

	/** Returns whether findings of the check in the file of the uniform path are reported. */
	protected boolean acceptsCheck(String path, String check) {
		return true;
	}

	/** Returns the message of a finding of the check from the message text of the tool. */
	protected String createMessage(String check, String toolMessage) {
		return toolMessage;
	}

	/** Returns the checks of the list that are enabled for the file (for C only those matching the regex). */
	protected static List<String> filterChecksForLanguage(List<String> checks, TokenElementInfo file,
			String enabledChecksForCRegex) {
		if (!getLanguageArguments(file).contains("c")) {
			return new ArrayList<>(checks);
		}
		if (enabledChecksForCRegex == null || enabledChecksForCRegex.isEmpty()) {
			return new ArrayList<>(checks);
		}
		Pattern pattern = Pattern.compile(enabledChecksForCRegex);
		List<String> result = new ArrayList<>();
		for (String check : checks) {
			if (pattern.matcher(check).matches()) {
				result.add(check);
			}
		}
		return result;
	}
}
