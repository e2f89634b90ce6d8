package com.melnevo.service.audit.latex;

import com.melnevo.index.task.TaskIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.code_clones.CloneClassIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.shared.CloneClassInfo;
import org.solmerio.engine.index.shared.CloneInfo;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.shared.data.Task;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Reads the data of the audit exports from the indexes of a project, restricted to the files below a uniform path:
 * metric values, findings, clones and tasks.
 */
public class ProjectDataAccessor {

	/** The type id of findings of custom exception definitions. */
	private static final String CUSTOM_EXCEPTION_TYPE_ID = "Exception Handling/Custom Exception Definition";

	/** The average length of a month in milliseconds. */
	private static final double MILLIS_PER_MONTH = 365.25 / 12 * 24 * 60 * 60 * 1000;

	/** The storage system of the project. */
	private final ProjectStorageSystem storageSystem;

	/** The history option the data is read at. */
	private final HistoryAccessOption historyOption;

	/** The project. */
	private final PublicProjectId projectId;

	/** The name of the project in the exports or null to use the project id. */
	private final @Nullable PublicProjectId projectAlias;

	/** The path the data is restricted to. */
	private final UniformPath uniformPath;

	/** The findings below the path, loaded on first use. */
	private PairList<String, List<IndexFinding>> findings;

	/** Constructor. */
	public ProjectDataAccessor(ProjectStorageSystem storageSystem, HistoryAccessOption historyOption,
			PublicProjectId projectId, @Nullable PublicProjectId projectAlias, UniformPath uniformPath) {
		this.storageSystem = storageSystem;
		this.historyOption = historyOption;
		this.projectId = projectId;
		this.projectAlias = projectAlias;
		this.uniformPath = uniformPath == null ? UniformPath.of() : uniformPath;
	}

	/** Returns the name of the project in the exports. */
	public String getProjectName() {
		if (projectAlias == null) {
			return projectId.toString();
		}
		return projectAlias.toString();
	}

	/** Whether the metric schema of the project has the metric. */
	public boolean metricSchemaHasValue(String metricName) {
		try {
			return getSchema().getValuePosition(metricName) >= 0;
		} catch (StorageException e) {
			throw new IllegalStateException("Could not read metric schema of " + projectId, e);
		}
	}

	/** Returns the value of the metric for the path or null if unknown. */
	public @Nullable Object getMetricValue(String metricName) {
		try {
			MetricDirectorySchema schema = getSchema();
			int position = schema.getValuePosition(metricName);
			MetricDirectoryEntry entry = storageSystem
					.openProjectIndex(MetricDirectoryIndex.class, MetricDirectoryIndex.INDEX_NAME, historyOption)
					.getMetricDirectoryEntry(uniformPath.toString());
			if (position < 0 || entry == null) {
				return null;
			}
			return entry.getValue(position);
		} catch (StorageException e) {
			throw new IllegalStateException("Could not read metrics of " + projectId, e);
		}
	}

	/** Returns the public metric schema of the project. */
	private MetricDirectorySchema getSchema() throws StorageException {
		return storageSystem.openProjectIndex(MetricSchemaIndex.class, "metric-schema",
				historyOption.cloneToUnbranchedAccessOption()).getPublicSchema();
	}

	/** Returns the number of findings of the type below the path. */
	public int getNumberOfFindings(String findingTypeId) throws StorageException {
		return countFindings(typeId -> typeId.equals(findingTypeId.toLowerCase(Locale.ROOT)));
	}

	/** Returns the number of files below the path with findings of the type. */
	public int getNumberOfFilesWithFindings(String findingTypeId) throws StorageException {
		return countFilesWithFindings(typeId -> typeId.equals(findingTypeId.toLowerCase(Locale.ROOT)));
	}

	/** Returns the number of custom exceptions defined below the path. */
	public int getNumberOfCustomExceptions() throws StorageException {
		return getNumberOfFindings(CUSTOM_EXCEPTION_TYPE_ID);
	}

	/** Returns the number of files below the path catching generic (high level) exceptions. */
	public int getNumberOfFilesWithHighLevelCatch() throws StorageException {
		return countFilesWithFindings(typeId -> typeId.contains("catch") && isGeneric(typeId));
	}

	/** Returns the number of files below the path catching null pointer exceptions. */
	public int getNumberOfFilesWithNullPointerExceptionCatch() throws StorageException {
		return countFilesWithFindings(typeId -> typeId.contains("catch")
				&& (typeId.contains("nullpointerexception") || typeId.contains("null pointer")));
	}

	/** Returns the number of files below the path throwing generic (high level) exceptions. */
	public int getNumberOfFilesWithHighLevelThrows() throws StorageException {
		return countFilesWithFindings(typeId -> typeId.contains("throw") && isGeneric(typeId));
	}

	/** Returns the number of empty catch blocks below the path. */
	public int getNumberOfEmptyCatchBlocks() throws StorageException {
		return countFindings(typeId -> typeId.contains("empty catch"));
	}

	/** Returns the number of copyright findings below the path. */
	public int getNumberOfCopyrightCompletenessFindings() throws StorageException {
		return countFindings(typeId -> typeId.contains("copyright"));
	}

	/** Whether the (lower-case) finding type is about generic exceptions. */
	private static boolean isGeneric(String typeId) {
		return typeId.contains("generic") || typeId.contains("high level") || typeId.contains("high-level");
	}

	/** Counts the findings below the path whose lower-case type id matches. */
	private int countFindings(Predicate<String> typeIdPredicate) throws StorageException {
		int count = 0;
		for (List<IndexFinding> pathFindings : getFindings().getSecondList()) {
			for (IndexFinding finding : pathFindings) {
				if (typeIdPredicate.test(finding.getTypeId().toLowerCase(Locale.ROOT))) {
					count++;
				}
			}
		}
		return count;
	}

	/** Counts the files below the path with findings whose lower-case type id matches. */
	private int countFilesWithFindings(Predicate<String> typeIdPredicate) throws StorageException {
		PairList<String, List<IndexFinding>> allFindings = getFindings();
		int count = 0;
		for (int i = 0; i < allFindings.size(); i++) {
			if (allFindings.getSecond(i).stream()
					.anyMatch(finding -> typeIdPredicate.test(finding.getTypeId().toLowerCase(Locale.ROOT)))) {
				count++;
			}
		}
		return count;
	}

	/** Returns the findings of the files below the path. */
	private PairList<String, List<IndexFinding>> getFindings() throws StorageException {
		if (findings == null) {
			findings = new PairList<>();
			PairList<String, List<IndexFinding>> allFindings = storageSystem
					.openProjectIndex(FindingsIndex.class, historyOption).getAllUniformPathsAndFindings();
			for (int i = 0; i < allFindings.size(); i++) {
				if (isBelowPath(allFindings.getFirst(i)) && allFindings.getSecond(i) != null) {
					findings.add(allFindings.getFirst(i), allFindings.getSecond(i));
				}
			}
		}
		return findings;
	}

	/** Whether the file lies below the path. */
	private boolean isBelowPath(String path) {
		String prefix = uniformPath.toString();
		return prefix.isEmpty() || path.equals(prefix) || path.startsWith(prefix + "/");
	}

	/** Returns the clone classes with at least one instance below the path. */
	private List<CloneClassInfo> getCloneClasses() throws StorageException {
		List<CloneClassInfo> cloneClasses = new ArrayList<>();
		for (CloneClassInfo cloneClass : storageSystem.openProjectIndex(CloneClassIndex.class, historyOption)
				.getAllEntries().getSecondList()) {
			if (cloneClass != null
					&& cloneClass.getClones().stream().anyMatch(clone -> isBelowPath(clone.getUniformPath()))) {
				cloneClasses.add(cloneClass);
			}
		}
		return cloneClasses;
	}

	/** Returns the number of clone classes below the path. */
	public int getNumberOfClones() throws StorageException {
		return getCloneClasses().size();
	}

	/** Returns the length (in units) of the longest clone below the path. */
	public int getLongestCloneMetric() throws StorageException {
		int longest = 0;
		for (CloneClassInfo cloneClass : getCloneClasses()) {
			for (CloneInfo clone : cloneClass.getClones()) {
				longest = Math.max(longest, clone.getLengthInUnits());
			}
		}
		return longest;
	}

	/** Returns the largest number of instances of a clone class below the path. */
	public int getMostFrequentCloneMetric() throws StorageException {
		int most = 0;
		for (CloneClassInfo cloneClass : getCloneClasses()) {
			most = Math.max(most, cloneClass.getClones().size());
		}
		return most;
	}

	/** Returns the ages of the open tasks of the project in months, sorted. */
	private List<Double> getTaskAgesInMonths() throws StorageException {
		List<Double> ages = new ArrayList<>();
		long now = historyOption.getTimestampOrNow();
		for (Task task : storageSystem.openProjectIndex(TaskIndex.class, null).getAllTasks()) {
			if (task.getCreated() != null) {
				ages.add((now - task.getCreated()) / MILLIS_PER_MONTH);
			}
		}
		ages.sort(null);
		return ages;
	}

	/** Returns the median age of the tasks in months (0 without tasks). */
	public double getTaskAgeMedianByMonths() throws StorageException {
		List<Double> ages = getTaskAgesInMonths();
		if (ages.isEmpty()) {
			return 0;
		}
		int middle = ages.size() / 2;
		if (ages.size() % 2 == 1) {
			return ages.get(middle);
		}
		return (ages.get(middle - 1) + ages.get(middle)) / 2;
	}

	/** Returns the mean age of the tasks in months (0 without tasks). */
	public double getMeanTaskAgeByMonths() throws StorageException {
		return getTaskAgesInMonths().stream().mapToDouble(Double::doubleValue).average().orElse(0);
	}
}
