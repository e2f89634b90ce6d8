/*
 * Runs the shared pipeline of the identical-file audit services. It lists all files below a path,
 * drops those not matching an optional regex, lets the subclass group the rest by a property key,
 * removes groups of one file, attaches metric data to every file and sorts the result. Subclasses
 * supply only groupPaths, which runs once per request between the regex filter and the group-size
 * filter.
 */
package com.melnevo.service.audit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** A base class for audit services that collect files that have identical properties. */
public abstract class FilesWithIdenticalPropertyServiceBase extends ApiBase {

	/** Query param name. */
	public static final String PARAM_NAME_REGEX_FILTER = "regex";

	/** Retrieves files with an identical property. */
	protected List<FileGroup> findFilesWithIdenticalProperties(String regex,
			HistoryAccessOption historyOption,
			UniformPath uniformPath) throws StorageException {
		List<UniformPath> uniformPaths = AuditUtils.getSubUniformPaths(serviceInfo, historyOption, uniformPath);
		Map<String, Set<UniformPath>> fileGroups = findAndGroupFilesNames(uniformPaths, regex);
		// Turns the grouped map into FileGroup objects in map iteration order, so the sorting that
		// follows is what fixes the response order.
		List<FileGroup> fileGroupsWithMetrics = enrichWithMetricInformation(fileGroups, historyOption);
		applySorting(fileGroupsWithMetrics);
		return fileGroupsWithMetrics;
	}

	private static void applySorting(List<FileGroup> fileGroups) {
		Collections.sort(fileGroups, new FilesWithIdenticalPropertyServiceBase.FileGroupComparator());
		for (FileGroup fileGroup : fileGroups) {
			Collections.sort(fileGroup.files, new FilesWithIdenticalPropertyServiceBase.FilesComparator());
		}
	}

	private List<FileGroup> enrichWithMetricInformation(Map<String, Set<UniformPath>> fileGroups,
			HistoryAccessOption historyOption) throws StorageException {
		MetricDirectoryIndex metricDirectoryIndex = openProjectIndex(MetricDirectoryIndex.class, "metrics-dir",
				historyOption);
		// The metric schema is read through an unbranched copy of the history option, while the
		// directory metrics use the option as given.
		MetricDirectorySchema schema = openProjectIndex(MetricSchemaIndex.class, "metric-schema",
				historyOption.cloneToUnbranchedAccessOption()).getPublicSchema();
		List<FileGroup> result = new ArrayList<>();
		for (Map.Entry<String, Set<UniformPath>> entry : fileGroups.entrySet()) {
			FileGroup group = new FileGroup(entry.getKey());
			result.add(group);

			for (UniformPath uniformPath : entry.getValue()) {
				group.addFileInfo(CodeFileInfo.create(uniformPath, metricDirectoryIndex, schema));
			}
		}
		return result;
	}

	/** Filters the given paths by the regex and groups them by their property. */
	protected Map<String, Set<UniformPath>> findAndGroupFilesNames(List<UniformPath> uniformPaths, String regex)
			throws StorageException {
		// Removes non-matching paths from the list in place, so the list from getSubUniformPaths
		// must allow removal.
		filterUniformPathsByRegex(uniformPaths, regex);
		Map<String, Set<UniformPath>> fileGroups = groupPaths(uniformPaths);
		filterFileGroups(fileGroups);
		return fileGroups;
	}

	/** Filter out file groups with less than two files. */
	protected void filterFileGroups(Map<String, Set<UniformPath>> fileGroups) {
		// A group of one file has no duplicate and is dropped; a group of exactly two is kept.
		fileGroups.entrySet().removeIf(entry -> entry.getValue().size() < 2);
	}

	/** Filters all uniform paths by the given regular expression. */
	private static void filterUniformPathsByRegex(List<UniformPath> uniformPaths, String regex) {
		// A null or empty regex keeps every path.
		if (!StringUtils.isEmpty(regex)) {
			Pattern pattern = Pattern.compile(regex);
			// find() accepts a match anywhere in the path string, so the regex "test" keeps
			// "src/test/A.java"; anchoring with ^ or $ gives stricter matching.
			uniformPaths.removeIf(path -> !pattern.matcher(path.toString()).find());
		}
	}

	/** Group paths under a certain property. When two paths are grouped together they are considered duplicate files */
	protected abstract Map<String, Set<UniformPath>> groupPaths(List<UniformPath> uniformPaths)
			throws StorageException;

	/** Sorts the file groups. */
	private static class FileGroupComparator implements Comparator<FileGroup> {
		@Override
		public int compare(FileGroup o1, FileGroup o2) {
			// Puts the largest groups first and breaks ties by name, so groups b(3), a(2) and c(2)
			// sort as b, a, c.
			return Comparator.comparing((FileGroup fileGroup) -> fileGroup.getFiles().size(), Comparator.reverseOrder())
					.thenComparing(FileGroup::getName)
					.compare(o1, o2);
		}
	}

	/** Sorts the files inside the file groups. */
	private static class FilesComparator implements Comparator<CodeFileInfo> {
		@Override
		public int compare(CodeFileInfo o1, CodeFileInfo o2) {
			// Within a group, files with higher clone coverage come first, then those with more
			// source lines of code, then ascending uniform path as the last tiebreak.
			return Comparator.comparing(CodeFileInfo::getCloneCoverage, Comparator.reverseOrder())
					.thenComparing(CodeFileInfo::getSourceLinesOfCode, Comparator.reverseOrder())
					.thenComparing(CodeFileInfo::getUniformPath)
					.compare(o1, o2);
		}
	}
}
