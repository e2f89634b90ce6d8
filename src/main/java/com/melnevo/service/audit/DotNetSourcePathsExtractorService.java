/*
 * Reads the default branch head's token element index and parses every .sln entry for the project
 * files it names, then each found project file for the source files it includes. Results flow
 * through out-parameters filled by accessProjectIndex, a comparator-ordered set of SourceFileInfo,
 * and the shared debugInfo buffer, which collects notes on missing project files and empty
 * projects while parsing and is appended to the first output string afterwards.
 * getIncludedSourcePaths returns five text blocks: the solution and project listing with notes,
 * known full paths, unknown full paths, regex for known paths, and the unknown paths again under a
 * regex heading.
 */
package com.melnevo.service.audit;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.dotnet.resource.ProjectSourceExtractor;
import org.solmerio.engine.dotnet.resource.SolutionProjectExtractor;
import org.solmerio.engine.dotnet.resource.parser.ESolutionFormatVersion;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/**
 * Service to extract the full and regex paths of .NET source files that are referenced by project files, which in
 * turn are referenced by solution files in the project's index. The found solution and project files are listed as
 * well. Source files unknown to Melnevo are listed separately.
 */
@Path("api/projects/{project}/audit/dotnet-source-paths-extractor")
public class DotNetSourcePathsExtractorService extends ApiBase {

	/**
	 * Matches a whole path whose last extension ends in proj, such as App/App.csproj or
	 * lib/x.vcxproj; these, like .sln files, are excluded from the source paths.
	 */
	private static final Pattern PROJECT_FILE_EXTENSION = Pattern.compile("(.*)[.]([^.]*)proj$");
	/**
	 * Filled during the parsing steps and appended into the first output block, so the parsing
	 * must run before generateStringArray.
	 */
	private final StringBuilder debugInfo = new StringBuilder();
	private static final Logger LOGGER = LogManager.getLogger();

	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get included source file paths", description =
			"Gets paths to all source files that are included in a project file which is included in a solution file. "
					+ "Requires the Project Connector to be configured so that only solution (.sln), project (.*proj) and source "
					+ "files (e.g. .cs, .cpp, .hpp, ...) are included. Also, solution (.sln) and project (.*proj) files need "
					+ "to be mapped to the language LINE.", tags = "Audit")
	public List<String> getIncludedSourcePaths() throws StorageException {
		// Every index key other than solution and project files, sorted; membership here decides
		// whether a referenced source file counts as known.
		Set<String> allSourcePaths = new TreeSet<>();
		Set<BasicTokenElementInfo> solutionFiles = new HashSet<>();
		Map<String, Set<BasicTokenElementInfo>> solutionToProjectFiles = new TreeMap<>();
		accessProjectIndex(allSourcePaths, solutionFiles, solutionToProjectFiles);
		Set<SourceFileInfo> sourceFileInfos = getSourceFileInfos(solutionToProjectFiles, allSourcePaths);
		Set<String> fullIncludedSourcePathsKnown = sourceFileInfos.stream()
				.filter(SourceFileInfo::isKnown)
				.map(SourceFileInfo::getUniformPath)
				.collect(Collectors.toCollection(TreeSet::new));
		// Only known included paths are turned into regex form, with the full source path set
		// passed alongside.
		Set<String> regexIncludedSourcePaths = PathRegexGenerator.makeRegexFromPaths(fullIncludedSourcePathsKnown, allSourcePaths);
		return generateStringArray(solutionToProjectFiles, sourceFileInfos, regexIncludedSourcePaths);
	}

	private List<String> generateStringArray(Map<String, Set<BasicTokenElementInfo>> solutionToProjectFile,
											 Set<SourceFileInfo> sourceFileInfos,
											 Set<String> regexIncludedSourcePaths) {
		List<String> strings = new ArrayList<>();

		StringBuilder sb = new StringBuilder("## SOLUTION AND PROJECT FILES:\n");
		// Solutions come out in sorted path order from the TreeMap, while project files within one
		// solution follow HashSet order.
		solutionToProjectFile.forEach((solutionPath, projectInfos) -> {
			sb.append("## PROJECT FILES FOUND IN '").append(solutionPath).append("':\n");
			for (BasicTokenElementInfo projectInfo : projectInfos) {
				sb.append("## ").append(projectInfo.getUniformPath()).append("\n");
			}
			sb.append("\n");
		});
		sb.append(debugInfo);
		strings.add(sb.toString());

		StringBuilder knownSourceFilePaths = new StringBuilder("## TO INCLUDE AS FULL PATHS (FILES KNOWN TO TS):\n");
		StringBuilder unknownSourceFilePaths =
				new StringBuilder("## TO INCLUDE AS FULL PATHS (FILES UNKNOWN TO TS):\n");
		// Remembers, per output builder, the project file of the last FROM header written there;
		// StringBuilder keeps identity equality, so each builder is its own key.
		Map<StringBuilder, String> currentProjectFiles = new HashMap<>();
		// Entries arrive with unknown files first, since false sorts before true, then by project
		// file and path. A "FROM" header is written each time the project file of a section changes.
		for (SourceFileInfo sourceFileInfo : sourceFileInfos) {
			StringBuilder toWriteTo;
			if (sourceFileInfo.isKnown()) {
				toWriteTo = knownSourceFilePaths;
			} else {
				toWriteTo = unknownSourceFilePaths;
			}
			String projectFile = sourceFileInfo.getProjectFilePath();
			// put returns the previous project file or null on first use, so the first entry of
			// each section and every change of project file get a header; for example known paths
			// from A.csproj, A.csproj, B.csproj produce two headers.
			if (!projectFile.equals(currentProjectFiles.put(toWriteTo, projectFile))) {
				toWriteTo.append("\n").append("## FROM '").append(projectFile).append("':\n");
			}
			toWriteTo.append(sourceFileInfo.getUniformPath()).append("\n");
		}
		strings.add(knownSourceFilePaths.toString());
		strings.add(unknownSourceFilePaths.toString());

		// Regex lines are joined without a trailing newline, unlike the full-path blocks.
		strings.add("## TO INCLUDE AS REGEX (FILES KNOWN TO TS):\n" + String.join("\n", regexIncludedSourcePaths));
		// unknown files are listed again under the regex heading with their full paths
		strings.add(unknownSourceFilePaths.toString().replace("FULL PATHS", "REGEX"));
		return strings;
	}

	private void accessProjectIndex(Set<String> allSourcePaths,
									Set<BasicTokenElementInfo> solutionFiles,
									Map<String, Set<BasicTokenElementInfo>> solutionToProjectFiles) throws StorageException {
		// Everything is read from the default branch head, not from a requested commit.
		BasicTokenElementIndex index = openProjectIndex(BasicTokenElementIndex.class, readDefaultBranchHead());
		Map<String, BasicTokenElementInfo> allEntries = index.getAllEntries().toMap();
		Set<String> allKeys = allEntries.keySet();
		allSourcePaths.addAll(getAllSourcePaths(allKeys));
		// Solution files must be collected before the next line, which reads them to find the
		// project files.
		solutionFiles.addAll(getSolutionFiles(allEntries));
		solutionToProjectFiles.putAll(getProjectFilesFromAllSolutionFiles(solutionFiles, allEntries));
	}

	private Set<BasicTokenElementInfo> getSolutionFiles(Map<String, BasicTokenElementInfo> allIndexEntries) {
		Set<BasicTokenElementInfo> solutionFiles = new HashSet<>();
		allIndexEntries.forEach((uniformPath, file) -> {
			// The suffix test is case-sensitive, so a path ending in .SLN is not taken as a
			// solution file.
			if (uniformPath.endsWith(".sln")) {
				solutionFiles.add(file);
			}
		});
		return solutionFiles;
	}

	private Map<String, Set<BasicTokenElementInfo>> getProjectFilesFromAllSolutionFiles(Set<BasicTokenElementInfo> solutionFiles,
																						Map<String, BasicTokenElementInfo> allIndexEntries) {
		Map<String, Set<BasicTokenElementInfo>> solutionToProjectFiles = new TreeMap<>();
		for (BasicTokenElementInfo solutionFile : solutionFiles) {
			Set<String> projectFilePaths = new TreeSet<>();
			try {
				// On a parse failure the empty set stays in place, so the solution is still
				// listed, with no project files.
				projectFilePaths = SolutionProjectExtractor.extractAbsolutePaths(solutionFile.getText(),
						solutionFile.getUniformPath());
			} catch (SolmeRioException e) {
				LOGGER.warn("'" + solutionFile.getUniformPath() + "' is not a valid solution file: " + e);
			}
			Set<BasicTokenElementInfo> projectFiles = getProjectFilesFromSingleSolutionFile(projectFilePaths,
					solutionFile.getUniformPath(), allIndexEntries);
			solutionToProjectFiles.put(solutionFile.getUniformPath(), projectFiles);
		}
		return solutionToProjectFiles;
	}

	private Set<BasicTokenElementInfo> getProjectFilesFromSingleSolutionFile(Set<String> projectFilePaths,
																			 String originSolutionFilePath,
																			 Map<String, BasicTokenElementInfo> allIndexEntries) {
		Set<BasicTokenElementInfo> projectFiles = new HashSet<>();
		projectFilePaths.forEach(path -> {
			// Lookup is by exact path string; an absent project file is noted in debugInfo and
			// skipped rather than failing the request.
			BasicTokenElementInfo projectFile = allIndexEntries.get(path);
			if (projectFile == null) {
				debugInfo.append("## [PROJECT FILE FROM '").append(originSolutionFilePath).append("' NOT FOUND] ")
						.append(path).append("\n");
				LOGGER.debug("Project file '" + path + "' was found in solution file '" + originSolutionFilePath
						+ "', but not in Melnevo. The file might be excluded/not included.");
			} else {
				projectFiles.add(projectFile);
			}
		});
		return projectFiles;
	}

	private Set<SourceFileInfo> getSourceFileInfos(Map<String, Set<BasicTokenElementInfo>> solutionToProjectFiles,
												   Set<String> allSourcePaths) {
		// The TreeSet deduplicates by this comparator, not by equals, so a source path included by
		// two project files yields two entries, one per project file, and unknown files sort
		// first.
		Set<SourceFileInfo> sourceFileInfos =
				new TreeSet<>(Comparator.comparing(SourceFileInfo::isKnown)
						.thenComparing(SourceFileInfo::getProjectFilePath)
						.thenComparing(SourceFileInfo::getUniformPath));
		for (Set<BasicTokenElementInfo> projectFiles : solutionToProjectFiles.values()) {
			for (BasicTokenElementInfo projectFile : projectFiles) {
				Set<String> sourceFilePaths = new TreeSet<>();
				try {
					sourceFilePaths = ProjectSourceExtractor.extractAbsolutePaths(projectFile.getText(),
							projectFile.getUniformPath());
				} catch (SolmeRioException e) {
					LOGGER.warn("Project file '" + projectFile.getUniformPath() + "' could not be parsed: " + e);
				} catch (ESolutionFormatVersion.UnsupportedFormatException e) {
					LOGGER.warn(
							"Version of project file '" + projectFile.getUniformPath() + "' is unknown: " + e);
				}

				// Reached also after either parse failure, since the set then stays empty, so such
				// projects are noted as having no source files.
				if (sourceFilePaths.isEmpty()) {
					debugInfo.append("## [NO SOURCE FILES FOUND IN '").append(projectFile.getUniformPath())
							.append("']\n");
				}
				sourceFilePaths.forEach(path -> {
					// A source file is known when its exact path is among the index's source
					// paths.
					SourceFileInfo sourceFileInfo = new SourceFileInfo(path, allSourcePaths.contains(path),
							projectFile.getUniformPath());
					sourceFileInfos.add(sourceFileInfo);
				});
			}
		}
		return sourceFileInfos;
	}

	private Set<String> getAllSourcePaths(Set<String> allIndexKeys) {
		// Any key that is neither a .sln nor a *proj file counts as a source path, whatever its
		// language.
		return allIndexKeys.stream()
				.filter(key -> !key.endsWith(".sln") && !PROJECT_FILE_EXTENSION.matcher(key).matches())
				.collect(Collectors.toSet());
	}

	/**
	 * Record of one included source file; equality and hash cover only the path, while the sorted
	 * set above orders and deduplicates by known flag, project file and path.
	 */
	private class SourceFileInfo {

		private final String uniformPath;
		private final boolean known;
		private final String projectFilePath;

		private SourceFileInfo(String uniformPath, boolean known, String projectFilePath) {
			this.uniformPath = uniformPath;
			this.known = known;
			this.projectFilePath = projectFilePath;
		}

		private String getUniformPath() {
			return uniformPath;
		}

		private boolean isKnown() {
			return known;
		}

		private String getProjectFilePath() {
			return projectFilePath;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}
			SourceFileInfo that = (SourceFileInfo) o;
			return Objects.equals(uniformPath, that.uniformPath);
		}

		@Override
		public int hashCode() {
			return Objects.hash(uniformPath);
		}
	}
}
