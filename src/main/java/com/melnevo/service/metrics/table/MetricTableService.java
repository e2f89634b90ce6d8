/*
 * Serves a metric table for a project path and its children over REST, as a GET with query
 * parameters, a POST with form parameters, and an SVG badge built from a single metric. Each
 * request turns its commit parameter into a history access option. It then loads a threshold
 * configuration, collects the sub-paths, picks a metric retrieval strategy and, for a code root,
 * may insert an architecture summary row. Finally it builds one entry per path, handling the first
 * path separately. Each entry lists metric assessments taken from the threshold configuration, or
 * default assessments from the metric schema when the configuration yields none.
 */
package com.melnevo.service.metrics.table;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.architecture.ArchitectureAssessmentIndex;
import com.melnevo.index.metrics.assessment.MetricAssessment;
import com.melnevo.service.issues.IssueQueriesLastUpdatedContributor;
import com.melnevo.service.issues.IssuesLastUpdatedContributor;
import com.melnevo.service.metrics.assessment.MetricAssessmentComputation;
import com.melnevo.service.metrics.badge.MetricBadgeCreator;
import com.melnevo.service.metrics.threshold_path.MetricThresholdConfigurationIndexLastChangeContributor;
import com.melnevo.service.requirements_tracing.SpecItemQueriesLastUpdatedContributor;
import com.melnevo.service.requirements_tracing.SpecItemsLastUpdatedContributor;
import com.melnevo.service.tests.TestQueriesLastUpdatedContributor;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.resource.ExtendedResourceTypeIndex;
import org.solmerio.engine.index.resource.utils.EResourceType;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authentication.Badge;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.cache.Cache;
import org.solmerio.engine.service.api.cache.RequestContributor;
import org.solmerio.engine.service.api.cache.etag.contributor.AnalysisStateContributor;
import org.solmerio.engine.service.base.ReadCacheEnabled;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.resource.retrieval_strategy.IMetricDirectoryEntryRetriever;
import org.solmerio.engine.service.resource.retrieval_strategy.IMetricRetrievalStrategy;
import org.solmerio.engine.service.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import org.solmerio.engine.service.resource.retrieval_strategy.TestMetricRetrievalStrategy;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Service for creating and accessing a table of metric data. */
@ReadCacheEnabled
@Path("api/projects/{project}/metrics/table")
@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class,
		MetricThresholdConfigurationIndexLastChangeContributor.class,
		SpecItemQueriesLastUpdatedContributor.class, IssueQueriesLastUpdatedContributor.class,
		TestQueriesLastUpdatedContributor.class, SpecItemsLastUpdatedContributor.class,
		IssuesLastUpdatedContributor.class })
public class MetricTableService extends ApiBase {

	/** Returns a list of table entries that contain the latest metric values. */
	@GET
	@Operation(summary = "Get metric table", description = "Retrieves a list of metric table entries for the given " +
			"uniform path and its children.", tags = { "Metrics" }, responses = {
			@ApiResponse(responseCode = "404",
					description = "Metric threshold configuration could not be found. " + "Metric is not known or "
							+ "not configured for " + "project.") })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<MetricTableEntry> computeMetricTable(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in " +
					"milliseconds since 1970) for which the data should be provided. This can optionally be " +
					"prefixed by the name of the branch, followed by a colon.")
			@QueryParam("t") UnresolvedCommitDescriptor commit,

			@Parameter(description = "Uniform path to compute the metric table for")
			@QueryParam("uniform-path") UniformPath uniformPath,

			@BeanParam MetricTableServiceQueryParameters parameters) throws StorageException {
		// The resolved history option is passed to every index read below, so all rows and
		// assessments describe the same point in history.
		HistoryAccessOption historyOption = determineHistoryOption(commit);
		return computeMetricTable(parameters, uniformPath, historyOption);
	}

	// Does the same work as the GET endpoint but reads the commit, path and bean parameters from
	// form fields, so a long list of metric names can go in the request body instead of the URL.
	@POST
	@Operation(summary = "Get metric table", description = "Retrieves a list of metric table entries for the given " +
			"uniform path and its children.", tags = { "Metrics" }, responses = {
			@ApiResponse(responseCode = "404",
					description = "Metric threshold configuration could not be found. " + "Metric is not known or "
							+ "not configured for " + "project.") })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	/** POST variant of the service. */
	public List<MetricTableEntry> computeMetricTablePost(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in " +
					"milliseconds since 1970) for which the data should be provided. This can optionally be " +
					"prefixed by the name of the branch, followed by a colon.")
			@FormParam("t") UnresolvedCommitDescriptor commit,

			@Parameter(description = "Uniform path to compute the metric table for") @FormParam("uniform-path") UniformPath uniformPath,

			@BeanParam MetricTableServiceFormParameters parameters)
			throws StorageException {
		// From here the flow is the same as the GET variant, since both parameter beans are passed
		// on as MetricTableServiceParametersBase.
		HistoryAccessOption historyOption = determineHistoryOption(commit);
		return computeMetricTable(parameters, uniformPath, historyOption);
	}

	// Badge endpoint: returns SVG bytes for one metric of the requested path itself, not for its
	// children.
	@GET
	@Badge
	@Path("badge")
	@Operation(summary = "Get metric badge", description = "Creates a SVG badge for a metric with its " + "value" +
			"/assessment.", tags = { "Metrics", "Badge" }, responses = {
			@ApiResponse(responseCode = "404", description = "No metric found for the given uniform path."),
			@ApiResponse(responseCode = "400", description = "Request specified more than one metric to consider.") })
	/** Create a badge SVG for aggregate metric values. */
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Produces("image/svg+xml")
	public byte[] getMetricBadge(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in " +
					"milliseconds since 1970) for which the data should be provided. This can optionally be " +
					"prefixed by the name of the branch, followed by a colon.")
			@QueryParam("t") UnresolvedCommitDescriptor commit,

			@Parameter(description = "Uniform path to compute the metric table for")
			@QueryParam("uniform-path") UniformPath uniformPath,

			@BeanParam MetricTableServiceQueryParameters parameters)
			throws StorageException {
		// The commit is resolved inline here. Everything else, including the single-metric check,
		// happens in createBadge.
		return createBadge(parameters, uniformPath, determineHistoryOption(commit));
	}

	// Builds the full table for the request, keeps only the requested path's own row and renders
	// the first assessment of that row as an SVG badge.
	private byte[] createBadge(MetricTableServiceQueryParameters parameters, UniformPath uniformPath,
							   HistoryAccessOption historyAccessOption) throws StorageException {

		// Runs before any storage access, so a request with zero or several metric names fails
		// with 400 without computing the table. For example, metrics=a&metrics=b yields "Request
		// had 2".
		checkQuery(parameters.getMetricsToConsider());

		// Only the entry for the requested path itself is used, not its children. Entry paths are
		// relative to the requested path, so its own entry has the empty relative path.
		MetricTableEntry uniformPathMetricTableEntry =
				computeMetricTable(parameters, uniformPath, historyAccessOption).stream()
						// Only return the metric for the given path
						.filter(entry -> StringUtils.isEmpty(entry.relativePath)).findFirst()
						.orElse(null);
		// Gives 404 when there is no row with an empty relative path, or when that row has no
		// assessments. The second case happens when limit-to-profile skips the single requested
		// metric because the threshold configuration has no assessment for it.
		if (uniformPathMetricTableEntry == null || uniformPathMetricTableEntry.metrics.isEmpty()) {
			throw new NotFoundException("No metric found for uniform path \"" + uniformPath + "\"");
		}

		// Because checkQuery allows exactly one metric name and a non-empty name list replaces the
		// schema's list, this row holds at most one assessment.
		MetricAssessment metricAssessment = uniformPathMetricTableEntry.metrics.get(0);
		return StringUtils.stringToBytes(MetricBadgeCreator.createBadge(metricAssessment));
	}


	// Shared pipeline for the table and badge endpoints. It loads the configuration, collects the
	// paths, picks a strategy, adds the optional architecture row and then builds the rows, in
	// that order.
	private List<MetricTableEntry> computeMetricTable(MetricTableServiceParametersBase parameters,
													  UniformPath uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException {
		MetricThresholdConfiguration thresholdConfiguration =
				MetricTableServiceUtils.loadThresholdConfiguration(
						serviceInfo.getInternalId(),
						parameters.getThresholdConfigurationName(),
						historyAccessOption,
						getProjectStorageSystem(),
						getGlobalStorageSystem());

		// This list must stay mutable, because appendArchitectureSummary may insert into it. Its
		// first element is treated as the root row by createEntriesForPaths.
		List<SinglePathDescriptor> pathDescriptors =
				MetricTableServiceUtils.collectAllSubPaths(uniformPath,
						historyAccessOption, getProjectStorageSystem());
		// When no partitions are given, the strategy is asked for all partitions through the test
		// strategy's default constant.
		IMetricRetrievalStrategy metricRetrievalStrategy =
				MetricRetrievalStrategyFactory.getStrategy(uniformPath,
						parameters.getPartitions().orElse(TestMetricRetrievalStrategy.DEFAULT_ALL_PARTITIONS),
						getProjectStorageSystem(), getGlobalStorageSystem(), getUser());


		// Must run before the rows are built, so that the inserted summary descriptor also gets a
		// test-code classification and a row of its own.
		appendArchitectureSummary(uniformPath, historyAccessOption, pathDescriptors);
		return createEntriesForPaths(pathDescriptors, historyAccessOption,
				thresholdConfiguration,
				metricRetrievalStrategy,
				parameters.getMetricsToConsider(),
				parameters.isLimitToProfile());
	}

	// Inserts a summary descriptor right after the first descriptor, but only when the requested
	// path is the code root and the architecture assessment index holds at least one key.
	private void appendArchitectureSummary(UniformPath rootPath, HistoryAccessOption historyAccessOption,
										   List<SinglePathDescriptor> pathDescriptors) throws StorageException {
		// Every path that is not the root of code leaves the list unchanged.
		if (!rootPath.isCodePath() || !rootPath.isRoot()) {
			return;
		}

		ArchitectureAssessmentIndex architectureAssessmentIndex =
				getProjectStorageSystem().openProjectIndex(ArchitectureAssessmentIndex.class,
						historyAccessOption);
		// only add if we have computed architecture results
		if (!architectureAssessmentIndex.getAllKeys().isEmpty()) {
			// the second position is used to indicate the summary file
			pathDescriptors.add(1, new SinglePathDescriptor(rootPath.toString(), "-architecture-files-",
					EResourceType.CONTAINER));
		}
	}

	// Accepts only a non-null list of exactly one name. A null list and an empty list are both
	// reported as 0 parameters.
	private static void checkQuery(List<String> metricsToConsider) {
		if (metricsToConsider == null || metricsToConsider.size() != 1) {
			int parameterCount = 0;
			if (metricsToConsider != null) {
				parameterCount = metricsToConsider.size();
			}
			throw new BadRequestException(
					"Request had " + parameterCount + " \"metrics\" parameters. " +
							"Required is exactly one parameter!");
		}
	}

	/** Create metric table entries for all paths. */
	private List<MetricTableEntry> createEntriesForPaths(List<SinglePathDescriptor> pathDescriptors,
														 HistoryAccessOption historyAccessOption,
														 MetricThresholdConfiguration thresholdConfiguration,
														 IMetricRetrievalStrategy metricRetrievalStrategy,
														 List<String> metricNames,
														 boolean limitMetricsToProfile)
			throws StorageException {

		// The classification is read by index alongside the descriptors in the loop below, so it
		// must have the same length and order as pathDescriptors.
		List<Boolean> testCodeClassification = MetricTableServiceUtils.areTestCode(pathDescriptors,
				getProjectStorageSystem()
						.openProjectIndex(ExtendedResourceTypeIndex.class, historyAccessOption));

		List<MetricTableEntry> result = new ArrayList<>();

		// Index 0 is the requested path itself and goes through the root handler. All later
		// descriptors are children or the inserted summary row.
		for (int i = 0; i < pathDescriptors.size(); i++) {
			SinglePathDescriptor pathDescriptor = pathDescriptors.get(i);
			MetricTableEntry tableEntry;
			if (i == 0) {
				tableEntry = createRootMetricTableEntry(pathDescriptor, historyAccessOption, metricRetrievalStrategy,
						metricNames, thresholdConfiguration, limitMetricsToProfile,
						testCodeClassification.get(i));
			} else {
				tableEntry = createMetricTableEntry(pathDescriptor, historyAccessOption,
						metricRetrievalStrategy, metricNames,
						thresholdConfiguration, limitMetricsToProfile, testCodeClassification.get(i));
			}

			// A null row means the test retrieval strategy found no directory entry for that path.
			// Such paths are left out of the result instead of appearing with empty metrics.
			if (tableEntry != null) {
				result.add(tableEntry);
			}
		}

		return result;
	}

	/** Determine the list of relevant metric names. */
	private static List<String> determineRelevantMetricNames(MetricDirectorySchema schema,
															 List<String> passedMetricNames) {
		// An explicit list of names wins, even if some names are absent from the schema. An empty
		// list means every metric in the schema. The argument must not be null.
		if (!passedMetricNames.isEmpty()) {
			return passedMetricNames;
		}
		return CollectionUtils.map(schema.getAllEntries(), MetricDirectorySchemaEntry::getName);
	}

	/** Create metric table entry for the given path. */
	private @Nullable MetricTableEntry createRootMetricTableEntry(SinglePathDescriptor pathDescriptor,
																  HistoryAccessOption historyAccessOption,
																  IMetricRetrievalStrategy metricRetrievalStrategy,
																  List<String> metricNames,
																  MetricThresholdConfiguration thresholdConfiguration,
																  boolean limitMetricsToProfile, boolean isTest) throws StorageException {
		// Special case for the root row: when its uniform path is "-architectures-" and there are
		// no architecture results, the row is returned with no metrics instead of computing
		// assessments.
		if (pathDescriptor.getUniformPath().equals("-architectures-")
				&& noArchitectureExists(historyAccessOption)) {
			return new MetricTableEntry(pathDescriptor.getRelativePath(), Collections.emptyList(),
					pathDescriptor.getResourceType(), isTest);
		}
		return createMetricTableEntry(pathDescriptor, historyAccessOption, metricRetrievalStrategy, metricNames,
				thresholdConfiguration, limitMetricsToProfile, isTest);
	}

	// Returns true when the "architecture-assessment" index does not exist or exists with no keys.
	// Because of short-circuiting, the index is opened only after the existence check passes.
	private boolean noArchitectureExists(HistoryAccessOption historyAccessOption) throws StorageException {
		return !projectIndexExists("architecture-assessment")
				|| openProjectIndex(ArchitectureAssessmentIndex.class, historyAccessOption).getAllKeys().isEmpty();
	}

	/** Create metric table entry for the given path. */
	private @Nullable MetricTableEntry createMetricTableEntry(SinglePathDescriptor pathDescriptor,
															  HistoryAccessOption historyAccessOption,
															  IMetricRetrievalStrategy metricRetrievalStrategy,
															  List<String> metricNames,
															  MetricThresholdConfiguration thresholdConfiguration,
															  boolean limitMetricsToProfile, boolean isTest)
			throws StorageException {
		IMetricDirectoryEntryRetriever metricDirectoryEntryRetriever = metricRetrievalStrategy
				.getMetricDirectoryEntryRetriever(
						historyAccessOption);
		MetricDirectoryEntry metricDirectoryEntry =
				metricDirectoryEntryRetriever.getMetricDirectoryEntry(pathDescriptor.getUniformPath());

		// Only the test strategy drops a path without a directory entry. With other strategies, a
		// null entry is passed on to the default assessment below.
		if (metricDirectoryEntry == null && metricRetrievalStrategy instanceof TestMetricRetrievalStrategy) {
			return null;
		}

		MetricDirectorySchema schema = metricRetrievalStrategy.getMetricDirectorySchema();
		// The resolved names replace the parameter for this path only, so each path resolves an
		// empty list against the schema separately.
		metricNames = determineRelevantMetricNames(schema, metricNames);

		// One computation object, with one timestamp, is shared by all metrics of this path.
		// Default assessments below read the current time again for each metric.
		MetricAssessmentComputation assessmentComputation =
				new MetricAssessmentComputation(thresholdConfiguration.getName(),
						DateUtils.getNow(), serviceInfo, getUser());

		List<MetricAssessment> assessments = new ArrayList<>();
		for (String metricName : metricNames) {
			MetricAssessment metricAssessment = MetricTableServiceUtils
					.getMetricAssessmentFromThresholdConfiguration(pathDescriptor.getUniformPath(),
							historyAccessOption, thresholdConfiguration,
							metricName, assessmentComputation).orElse(null);
			// With limit-to-profile, metrics the threshold configuration cannot assess are skipped
			// entirely. Without it, they get a default assessment built from the schema and the
			// directory entry.
			if (metricAssessment == null) {
				if (limitMetricsToProfile) {
					continue;
				}
				metricAssessment = MetricTableServiceUtils.getDefaultMetricAssessment(
						pathDescriptor.getUniformPath(), schema,
						metricName, DateUtils.getNow(), metricDirectoryEntry);
			}
			assessments.add(metricAssessment);
		}

		// The row can hold fewer assessments than there are names, and can even be empty when
		// every metric was skipped.
		return new MetricTableEntry(pathDescriptor, assessments, isTest);
	}

	// JSON row of the table, also exported as a TypeScript type. Its metrics list is serialized
	// under "metrics".
	@ExportToTypeScript
	protected static final class MetricTableEntry extends TableEntryBase<MetricAssessment> {
		@JsonProperty("metrics")
		public final List<MetricAssessment> metrics;

		/**
		 * isTest is assigned here but declared in TableEntryBase. The list passed in is stored as
		 * given.
		 */
		private MetricTableEntry(String relativePath, List<MetricAssessment> values,
								 EResourceType resourceType, boolean isTest) {
			super(relativePath, resourceType);
			this.isTest = isTest;
			metrics = values;
		}

		private MetricTableEntry(SinglePathDescriptor pathDescriptor, List<MetricAssessment> assessments,
								 boolean isTest) {
			this(pathDescriptor.getRelativePath(), assessments, pathDescriptor.getResourceType(), isTest);
		}

		/**
		 * Jackson creator whose parameter order (path, type, metrics, test flag) differs from the
		 * private constructor it delegates to.
		 */
		@JsonCreator
		public MetricTableEntry(
				@JsonProperty("relativePath") String relativePath,
				@JsonProperty("resourceType") EResourceType resourceType,
				@JsonProperty("metrics") List<MetricAssessment> values, @JsonProperty("isTest") boolean isTest) {
			this(relativePath, values, resourceType, isTest);
		}

		/**
		 * Returns the stored list itself, so the base class sees exactly the assessments that are
		 * serialized.
		 */
		@Override
		protected Collection<MetricAssessment> getMetrics() {
			return metrics;
		}
	}
}
