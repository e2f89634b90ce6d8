/*
 * Builds a JSON download of benchmark figures for one path of a project at a chosen commit. The
 * handler opens the project and global indexes. getBenchmarkResult then checks that the project's
 * analysis profile is a single-language benchmark profile whose name ends with that language, so a
 * bad profile fails with 400 or 404 before any metric is read. Basic metrics are copied from the
 * path's metric directory entry through the public metric schema. Advanced metrics are finding
 * counts per summary group over all findings under the path. BenchmarkResult puts each value into
 * a number map or a percentage-normalized assessment map, and that object becomes the file body.
 */
package com.melnevo.service.audit.benchmark;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.findings.calculation.FindingsSummaryCalculator;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.FindingsSummaryCategoryInfo;
import org.solmerio.engine.index.shared.FindingsSummaryGroupInfo;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.util.ResponseUtils;
import org.solmerio.engine.service.core.IMelnevoServiceInfo;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Provides the base data for a project benchmark as a JSON download.
 */
@Path("api/projects/{project}/audit/benchmark")
public class ProjectBenchmarkDownloadService extends ApiBase {

	/** Benchmark metric name, metric name in the schema. */
	private static final PairList<String, String> BASIC_METRICS = new PairList<>();

	static {
		// Each pair maps the name written into the result (first) to the name used to find the
		// value position in the public schema (second). The second name is also what
		// analysisExistsForLanguage tests, so the comment completeness pair is dropped for
		// languages other than JAVA, CS and CPP.
		BASIC_METRICS.add("System Size (SLOC)", "Source Lines of Code");
		BASIC_METRICS.add("Clone Coverage (Length 10)", "Clone Coverage");
		BASIC_METRICS.add("File Size Assessment (SLOC)", "File Size Assessment");
		BASIC_METRICS.add("Method Length Assessment (SLOC, MBA)", "Method Length Assessment");
		BASIC_METRICS.add("Nesting Depth Assessment (SLOC, MBA)", "Nesting Depth Assessment");
		BASIC_METRICS.add("Comment Completeness Assessment", "Comment Completeness Assessment");
	}

	/** Names in UI. */
	private static final List<String> ADVANCED_METRIC_UI_NAME = Arrays.asList("Clone Instance Count",
			"Long File Count", "Long Method Count", "Deep Nesting Count", "Missing Comment Count");

	/** List of names must match names provided by the findings summary. */
	private static final List<String> CATEGORY_NAMES = Arrays.asList("Code Clones", "File Size", "Method Length",
			"Nesting Depth", "Comment Completeness");

	/**
	 * The body is BenchmarkResult serialized as JSON and sent as a file download. Both query
	 * parameters feed getBenchmarkResult: the path selects the metric entry and the findings
	 * prefix, and t selects the history point.
	 */
	@GET
    @Operation(summary = "Download the benchmark results", description = "Downloads the benchmark results for a project", tags = { "Audit" }, responses = {
        @ApiResponse(responseCode = "400", description = "Could not determine project config for project."
                + " Could not download benchmark result for a project that does not use a benchmark analysis profile."
                + " Could not download benchmark result for a project whose analysis profile has an invalid name."
                + " Analysis profile used by project has more than one language."
                + " Analysis profile used by project has different language than suggested by its name."),
        @ApiResponse(responseCode = "404", description = "Analysis profile used by the project was not found in the index, or no metrics available for the project.")
    })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public Response downloadBenchmark(
			@Parameter(description = "Uniform path to download a benchmark for", allowEmptyValue = true, required = true)
			@QueryParam("uniform-path") UniformPath uniformPath,
            @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.")
			@QueryParam("t") UnresolvedCommitDescriptor commit) throws StorageException {

		HistoryAccessOption historyOption = determineHistoryOption(commit);
		MetricDirectoryIndex metricDirectoryIndex = openProjectIndex(MetricDirectoryIndex.class, "metrics-dir",
				historyOption);
		// The metric schema is read through the unbranched variant of the same history option,
		// while metric values and findings are read on the branch chosen by t.
		MetricSchemaIndex metricSchemaIndex = openProjectIndex(MetricSchemaIndex.class, "metric-schema",
				historyOption.cloneToUnbranchedAccessOption());
		TrackedFindingsIndex findingsIndex = openProjectIndex(TrackedFindingsIndex.class, historyOption);
		// The meta and repository log indexes are opened with a null option rather than the
		// history option, so configuration and log lookups do not follow t.
		MetaIndex metaIndex = openProjectIndex(MetaIndex.class, null);
		AnalysisProfileIndex analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class);

		RepositoryLogIndex logIndex = openProjectIndex(RepositoryLogIndex.class, null);
		BenchmarkResult benchmarkResult = getBenchmarkResult(serviceInfo.getPrimaryPublicId(), uniformPath.toString(),
				historyOption, metricDirectoryIndex, metricSchemaIndex, findingsIndex, logIndex, metaIndex,
				analysisProfileIndex, serviceInfo);

		// The file name is the primary public id, the current version constant and ".json" joined
		// with no separator.
		return ResponseUtils.getFileDownloadResponse(benchmarkResult, MediaType.APPLICATION_JSON_TYPE,
				serviceInfo.getPrimaryPublicId().toString() + EMelnevoVersion.CURRENT_VERSION + ".json");
	}

	/**
	 * The language is determined first, so profile problems abort before any metric lookup, and
	 * the language then filters which metrics are added. Basic metrics go in before advanced ones,
	 * both into the same result object.
	 */
	private static BenchmarkResult getBenchmarkResult(PublicProjectId projectId, String uniformPath,
			HistoryAccessOption historyOption, MetricDirectoryIndex metricDirectoryIndex,
			MetricSchemaIndex metricSchemaIndex, TrackedFindingsIndex findingsIndex, RepositoryLogIndex logIndex,
			MetaIndex metaIndex, AnalysisProfileIndex analysisProfileIndex, IMelnevoServiceInfo serviceInfo)
			throws StorageException {
		ELanguage language = determineLanguage(metaIndex, analysisProfileIndex, projectId);
		long timestamp = historyOption.getTimestamp();
		// When reading the head, the option's own timestamp is replaced by the newest timestamp in
		// the repository log, and that value is recorded in the result.
		if (historyOption.isReadHead()) {
			timestamp = logIndex.getNewestTimestamp();
		}
		BenchmarkResult benchmarkResult = new BenchmarkResult(projectId, uniformPath, timestamp,
				EMelnevoVersion.CURRENT_VERSION, language);

		addBasicBenchmarkMetrics(metricDirectoryIndex, uniformPath, metricSchemaIndex, benchmarkResult, language);
		addAdvancedBenchmarkMetrics(findingsIndex, uniformPath, benchmarkResult, language,
				serviceInfo);
		return benchmarkResult;
	}

	/**
	 * Determines the language of the project from the name of its analysis
	 * profile. The profile name must contain "benchmark" and end with "-"
	 * followed by a valid language, and the profile itself must use exactly
	 * this one language.
	 */
	private static ELanguage determineLanguage(MetaIndex metaIndex, AnalysisProfileIndex analysisProfileIndex,
			PublicProjectId project) throws StorageException {
		// A project without a stored configuration has no profile name to check, so the request is
		// rejected as a bad request.
		ProjectConfiguration configuration = metaIndex.getValue(ProjectConfiguration.class);
		if (configuration == null) {
			throw new BadRequestException("Could not determine project config for project " + project);
		}

		String analysisProfileName = configuration.getAnalysisProfileName();
		// This is a case-insensitive substring test, so "Benchmark-Java" and "my-BENCHMARK-cpp"
		// both pass.
		if (!analysisProfileName.toLowerCase().contains("benchmark")) {
			throw new BadRequestException(
					"Error: Cannot download benchmark result for a project that does not use a benchmark analysis profile.");
		}
		ELanguage languageFromName = null;
		// The greedy pattern strips everything up to and including the last hyphen, so
		// "benchmark-std-java" leaves "java", which is matched against ELanguage constants
		// ignoring case. A name without a hyphen leaves languageFromName null.
		if (analysisProfileName.contains("-")) {
			languageFromName = EnumUtils.valueOfIgnoreCase(ELanguage.class, analysisProfileName.replaceAll("^.*-", ""));
		}
		// This catches both a name without a hyphen and a suffix that matches no language
		// constant.
		if (languageFromName == null) {
			throw new BadRequestException(
					"Error: Cannot download benchmark result for a project whose analysis profile has an invalid name. Must end with valid language.");
		}
		// The name alone is not enough: the stored profile must also use exactly this language.
		checkLanguageFromNameVsProfile(project, analysisProfileName, languageFromName, analysisProfileIndex);
		return languageFromName;
	}

	private static void checkLanguageFromNameVsProfile(PublicProjectId project, String analysisProfileName,
			ELanguage languageFromName, AnalysisProfileIndex analysisProfileIndex) throws StorageException {
		// The profile is looked up by the name stored in the project configuration. A missing
		// profile gives 404, while the other checks give 400.
		AnalysisProfile analysisProfile = analysisProfileIndex.getValue(analysisProfileName);

		if (analysisProfile == null) {
			throw new NotFoundException(
					"Analysis profile " + analysisProfileName + " used by " + project + " was not found in the index.");
		} else if (analysisProfile.getLanguages().size() != 1) {
			// Any language count other than one is rejected here, so getAny below always sees a
			// one-element collection.
			throw new BadRequestException("Analysis profile " + analysisProfileName + " used by " + project
					+ " has more than one language, which is not supported!");
		}

		// An identity comparison is enough because ELanguage values are enum constants.
		if (CollectionUtils.getAny(analysisProfile.getLanguages()) != languageFromName) {
			throw new BadRequestException("Analysis profile " + analysisProfileName + " used by " + project
					+ " has different language than suggested by its name!");
		}
	}

	private static void addBasicBenchmarkMetrics(MetricDirectoryIndex metricDirectoryIndex, String uniformPath,
			MetricSchemaIndex metricSchemaIndex, BenchmarkResult benchmarkResult, ELanguage language)
			throws StorageException {
		// This is the entry for the requested path. A path with no entry yields 404 before
		// anything is added to the result.
		MetricDirectoryEntry metrics = metricDirectoryIndex.getMetricDirectoryEntry(uniformPath);
		if (metrics == null) {
			throw new NotFoundException("No metrics available for project");
		}

		// Value positions come from the public schema, so each value is located by the schema-side
		// name, not by the benchmark name.
		MetricDirectorySchema schema = metricSchemaIndex.getPublicSchema();
		for (int i = 0; i < BASIC_METRICS.size(); i++) {
			String analysis = BASIC_METRICS.getSecond(i);
			if (analysisExistsForLanguage(analysis, language)) {
				// The raw value is a Number or an Assessment. addMetricValue picks the map by type
				// and throws a 500 error for any other type.
				Object metricValue = metrics.getValue(schema.getValuePosition(analysis));
				benchmarkResult.addMetricValue(BASIC_METRICS.getFirst(i), metricValue);
			}
		}
	}

	/**
	 * Counts findings per summary group under the path and reports them under UI names. Index i of
	 * CATEGORY_NAMES pairs with index i of ADVANCED_METRIC_UI_NAME, so both lists must keep the
	 * same order and length.
	 */
	private static void addAdvancedBenchmarkMetrics(TrackedFindingsIndex findingsIndex, String uniformPath,
			BenchmarkResult benchmarkResult, ELanguage language, IMelnevoServiceInfo serviceInfo) throws
			StorageException {
		List<TrackedFinding> findings = getFindings(findingsIndex, uniformPath);
		List<FindingsSummaryCategoryInfo> findingsSummary = FindingsSummaryCalculator
				.createFindingsSummary(findings, false,
						serviceInfo)
				.getCategoryInfos();

		// All categories are flattened into one map from group name to count. If two categories
		// share a group name, the count seen last wins.
		Map<String, Integer> findingCountByGroup = new HashMap<>();
		for (FindingsSummaryCategoryInfo categoryInfo : findingsSummary) {
			for (FindingsSummaryGroupInfo groupInfo : categoryInfo.getGroupInfos()) {
				findingCountByGroup.put(groupInfo.getGroup(), groupInfo.getCount());
			}
		}

		// The UI expects every name to be mapped to a value, so we provide a 0 value.
		for (int i = 0; i < CATEGORY_NAMES.size(); i++) {
			// Comment Completeness is skipped for languages other than JAVA, CS and CPP, so for
			// those languages its UI name is absent from the result rather than set to 0.
			if (analysisExistsForLanguage(CATEGORY_NAMES.get(i), language)) {
				Object metricValue = findingCountByGroup.get(CATEGORY_NAMES.get(i));
				// A group with no findings is missing from the map, so 0 is stored instead. Both
				// paths pass a Number to addMetricValue and land in doubleMetricValues, so a count
				// of 7 becomes 7.0.
				if (metricValue != null) {
					benchmarkResult.addMetricValue(ADVANCED_METRIC_UI_NAME.get(i), metricValue);
				} else {
					benchmarkResult.addMetricValue(ADVANCED_METRIC_UI_NAME.get(i), 0);
				}
			}
		}
	}

	private static List<TrackedFinding> getFindings(TrackedFindingsIndex findingsIndex, String uniformPath)
			throws StorageException {
		// Every index entry whose key starts with the path string contributes its findings, so a
		// directory path gathers the findings of files under it. All the lists are concatenated
		// into one new list.
		PairList<String, ArrayList<TrackedFinding>> findingsByPath = findingsIndex.getEntriesStartingWith(uniformPath);
		ArrayList<TrackedFinding> findings = new ArrayList<>();
		for (int i = 0; i < findingsByPath.size(); i++) {
			findings.addAll(findingsByPath.getSecond(i));
		}
		return findings;
	}

	/**
	 * Only the two comment completeness names, the schema name and the findings group name, depend
	 * on the language. Every other analysis counts as present.
	 */
	private static boolean analysisExistsForLanguage(String analysis, ELanguage language) {

		if (analysis.equals("Comment Completeness Assessment") || analysis.equals("Comment Completeness")) {
			switch (language) {
			case JAVA:
			case CS:
			case CPP:
				return true;
			default:
				return false;
			}
		}

		return true;
	}

	/** A JSON structure holding the benchmark result of a project. */
	@ExportToTypeScript
	public static class BenchmarkResult {

		/**
		 * The JsonProperty names below are the keys of the downloaded JSON.
		 */
		@JsonProperty("project")
		private final PublicProjectId project;

		@JsonProperty("uniformPath")
		private final String uniformPath;

		@JsonProperty("timestamp")
		private final long timestamp;

		@JsonProperty("melnevoVersion")
		private final EMelnevoVersion melnevoVersion;

		@JsonProperty("language")
		private final ELanguage language;

		/**
		 * Holds number-valued metrics, keyed by benchmark or UI metric name and stored as doubles.
		 */
		@JsonProperty("doubleMetricValues")
		private final Map<String, Double> doubleMetricValues = new HashMap<>();

		/**
		 * Holds assessment metrics keyed by benchmark name, already converted to percentages by
		 * normalize.
		 */
		@JsonProperty("assessmentMetricValues")
		private final Map<String, Assessment> assessmentMetricValues = new HashMap<>();

		public BenchmarkResult(PublicProjectId project, String uniformPath, long timestamp,
				EMelnevoVersion melnevoVersion, ELanguage language) {
			this.project = project;
			// The path is stored without the architecture path prefix, so the JSON shows the path
			// with that prefix removed.
			this.uniformPath = ArchitectureMetricsUtils.removeArchitecturePathPrefix(uniformPath);
			this.timestamp = timestamp;
			this.melnevoVersion = melnevoVersion;
			this.language = language;
		}

		public PublicProjectId getProject() {
			return project;
		}

		public Map<String, Double> getDoubleMetricValues() {
			return doubleMetricValues;
		}

		public Map<String, Assessment> getAssessmentMetricValues() {
			return assessmentMetricValues;
		}

		/**
		 * Stores the given metric value for the given name, dynamically
		 * choosing the correct data structure.
		 */
		public void addMetricValue(String metricName, Object metricValue) {
			// Integer finding counts and numeric metric values both match Number and are widened
			// to double. Adding a name that is already present overwrites the earlier value.
			if (metricValue instanceof Number) {
				doubleMetricValues.put(metricName, ((Number) metricValue).doubleValue());
			} else if (metricValue instanceof Assessment) {
				assessmentMetricValues.put(metricName, normalize((Assessment) metricValue));
			} else {
				// should not be reached
				throw new InternalServerErrorException(
						"Could not create a benchmark result for a metric value that is neither number nor assessment for metric: " + metricName);
			}
		}

		/**
		 * Normalizes the given assessment using the absolute frequency to
		 * determine how often they occur in percent, regardless of the
		 * assessment's size.
		 */
		private static Assessment normalize(Assessment assessment) {
			// Dividing by a size of zero would fail, so an empty input maps to a new empty
			// assessment.
			if (assessment.getSize() == 0) {
				return new Assessment();
			}
			// Each color's share is converted to whole percent, rounding half up. For example,
			// frequencies 1, 1 and 1 with size 3 give 33 each (33.33 rounded), and every other
			// color gets 0.
			Map<ETrafficLightColor, Integer> relativeValuesPerColor = EnumSet.allOf(ETrafficLightColor.class).stream()
					.collect(Collectors.toMap(color -> color,
							color -> (int) Math.round(assessment.getColorFrequency(color) * 100d / assessment.getSize())));
			// Fix rounding errors.
			int sum = relativeValuesPerColor.values().stream().mapToInt(Integer::intValue).sum();
			// Rounding can leave the sum different from 100. The whole offset is added to the
			// color getMostFrequentColor returns, so in the example above one of the 33s becomes
			// 34.
			if (sum != 100) {
				// any color in use in this assessment
				ETrafficLightColor mostFrequentColor = assessment.getMostFrequentColor();

				// difference between the sum and 100
				int offset = 100 - sum;

				// correct rounding errors by adding it to the most frequent color
				relativeValuesPerColor.put(mostFrequentColor, relativeValuesPerColor.get(mostFrequentColor) + offset);
			}
			Assessment relativeAssessment = new Assessment();
			// Each percentage is added as the frequency of its color, so the counts of the
			// returned assessment sum to 100.
			relativeValuesPerColor.forEach(relativeAssessment::add);
			return relativeAssessment;
		}
	}
}
