package com.melnevo.service.findings;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Utilities of the services verifying the setup of external analysis tools (clang-tidy, cppcheck). */
public class ServiceSetupUtils {

	/** Appends the configured executable and the expected version of the tool to the message. */
	public static void printVersionInformation(StringBuilder resultMessage, String toolName, String configuredExe,
			String expectedVersion, String executablePropertyName) {
		resultMessage.append("Configured ").append(toolName).append(" executable: ").append(configuredExe)
				.append(" (set the JVM property -D").append(executablePropertyName)
				.append("=<path> to use another executable)\n");
		resultMessage.append("Expected ").append(toolName).append(" version: ").append(expectedVersion).append("\n");
		resultMessage.append("Checking the version of the executable... ");
	}

	/** Deletes the directory with all its content and creates it again, empty. */
	public static File setupCleanTargetDir(String directoryPath) throws IOException {
		if (StringUtils.isEmpty(directoryPath)) {
			throw new IllegalArgumentException("No target directory given.");
		}
		File targetDir = new File(directoryPath);
		FileSystemUtils.deleteRecursively(targetDir);
		FileSystemUtils.ensureDirectoryExists(targetDir);
		return targetDir;
	}

	/** Formats the findings one a line as tab, message, " at " and path:startLine-endLine. */
	public static String formatFindingsString(List<? extends DetachedFinding> findings) {
		StringBuilder result = new StringBuilder();
		for (DetachedFinding finding : findings) {
			result.append("\t").append(finding.getMessage()).append(" at ");
			if (finding.getLocation() instanceof TextRegionLocation location) {
				result.append(location.getUniformPath()).append(":").append(location.getRawStartLine()).append("-")
						.append(location.getRawEndLine());
			} else {
				result.append(finding.getLocation().toLocationString());
			}
			result.append("\n");
		}
		return result.toString();
	}

	/** Returns whether both texts consist of the same non-empty lines, in any order. */
	public static boolean linesAreEqualAnyOrder(String first, String second) {
		return toLineSet(first).equals(toLineSet(second));
	}

	private static Set<String> toLineSet(String text) {
		Set<String> lines = new HashSet<>(StringUtils.splitLinesAsList(text));
		lines.remove("");
		return lines;
	}
}
