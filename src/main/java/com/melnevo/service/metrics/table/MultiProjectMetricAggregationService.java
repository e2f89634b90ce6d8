/*
 * Serves one GET endpoint that combines metric values at a uniform path across several projects.
 * For each requested project the caller's view permission is checked, then the metric schema and
 * the directory entry are read at the requested commit and the requested metric values collected.
 * Absolute metrics are then summed, density metrics averaged with weights from each project's
 * share of source lines, and assessments merged with Assessment.aggregate. Three fixed sets of
 * metrics are always included, and the query parameters only add to them.
 */
package com.melnevo.service.metrics.table;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.api.doc.EServiceType;
import org.solmerio.engine.service.api.doc.ServiceType;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

@Path("api" + "/" + "cross-project" + "/" + "metric-aggregation{uniformPath:(/.*)?}")
@ServiceType(EServiceType.WEB_UI)
public class MultiProjectMetricAggregationService extends ApiBase {
	/**
	 * The base sets are copied per request before query metrics are added, so requests never
	 * change these shared sets.
	 */
	private static final Set<String> BASE_ASSESSMENTS = CollectionUtils.asHashSet("File Size Assessment",
			"Nesting Depth Assessment", "Method Length Assessment");
	private static final Set<String> BASE_DENSITY_METRICS = CollectionUtils.asHashSet("Clone Coverage", "Line Coverage",
			"Findings Density");
	/**
	 * Source Lines of Code must stay in this set: aggregateDensities divides by its aggregated
	 * total.
	 */
	private static final Set<String> BASE_ABSOLUTE_METRICS = CollectionUtils.asHashSet("Lines of Code",
			"Source Lines of Code");

	@Operation(summary = "Get aggregated metrics", description = "Returns, for the given uniform path, a map of metric name to metric value (Double or Assessment), depending on the type of metric.")
	@GET
	@RequiresNoPermission(description = "Requires 'View Project' permission for all given projects")
	public Map<String, Object> getMetrics(@PathParam("uniformPath") @DefaultValue("") UniformPath uniformPath,
										  @QueryParam("t") UnresolvedCommitDescriptor commit,
										  @QueryParam("absolute-metric")
										  @Parameter(description = "A list of metric names that will be evaluated and returned. " +
												  "If not set, ALL metrics of the schema are used.")
										  List<String> additionalAbsoluteMetrics,
										  @QueryParam("density")
										  @Parameter(description = "A list of density metric names that will be evaluated and returned " +
												  "(e.g. Branch Coverage, or Finding Density Red).")
										  List<String> additionalDensityMetrics,
										  @QueryParam("assessment")
										  @Parameter(description = "A list of assessment metric names that will be evaluated and returned " +
												  "(e.g. Cyclomatic Complexity Assessment).")
										  List<String> additionalAssessmentMetrics,
										  @QueryParam("project")
										  @Parameter(required = true, description = "A list of metric names that will be evaluated and returned. " +
												  "If not set, ALL metrics of the schema are used.")
										  List<PublicProjectId> projects) throws StorageException {
		// Copies keep each request's extra names out of the static sets; a name already in a base
		// set is merged by the set.
		Set<String> absoluteMetrics = new HashSet<>(BASE_ABSOLUTE_METRICS);
		Set<String> densityMetrics = new HashSet<>(BASE_DENSITY_METRICS);
		Set<String> assessments = new HashSet<>(BASE_ASSESSMENTS);

		absoluteMetrics.addAll(additionalAbsoluteMetrics);
		densityMetrics.addAll(additionalDensityMetrics);
		assessments.addAll(additionalAssessmentMetrics);

		// Projects without a metric directory entry at the path are absent from this map.
		Map<PublicProjectId, Map<String, Object>> metricsByProject = getMetricsByProject(projects,
				uniformPath, commit, absoluteMetrics, densityMetrics, assessments);

		Map<String, Object> aggregatedResultsByMetric = new HashMap<>();

		// Absolute metrics must be aggregated first, because densities are weighted by the total
		// Source Lines of Code already stored in the result map.
		aggregateAbsoluteMetrics(absoluteMetrics, metricsByProject, aggregatedResultsByMetric);
		aggregateDensities(densityMetrics, metricsByProject, aggregatedResultsByMetric);
        aggregateAssessments(assessments, metricsByProject, aggregatedResultsByMetric);

		return aggregatedResultsByMetric;
	}

	/**
	 * Sums each metric across projects, counting a project without a value as 0.0; for example 120
	 * lines in one project and none in another give 120.0. Stored values are cast to double, so an
	 * absolute metric is expected to hold a Double.
	 */
	private static void aggregateAbsoluteMetrics(Set<String> absoluteMetrics,
                                                 Map<PublicProjectId, Map<String, Object>> metricsByProject, Map<String, Object> aggregatedResultsByMetric) {
        for (String metric : absoluteMetrics) {
            double total = 0;

            for (Map.Entry<PublicProjectId, Map<String, Object>> entry : metricsByProject.entrySet()) {
                total += (double) entry.getValue().getOrDefault(metric, 0.0);
            }
            aggregatedResultsByMetric.put(metric, total);
        }
    }

    /**
     * Computes a weighted mean: each project's value is weighted by its Source Lines of Code
     * divided by the summed total. For example, coverage 0.5 over 100 lines and 0.9 over 300 lines
     * gives 0.5 × 0.25 + 0.9 × 0.75 = 0.8. A project without the metric adds 0.0 but its lines
     * still count in the total.
     */
    private static void aggregateDensities(Set<String> densityMetrics, Map<PublicProjectId, Map<String, Object>> metricsByProject, Map<String, Object> aggregatedResultsByMetric) {
		for (String metric : densityMetrics) {
			double total = 0;

			for (Map.Entry<PublicProjectId, Map<String, Object>> entry : metricsByProject.entrySet()) {
				Map<String, Object> metrics = entry.getValue();
                total += (double) metrics.getOrDefault(metric, 0.0) * ((double) metrics.getOrDefault("Source Lines of Code", 0.0) / (double)aggregatedResultsByMetric.get("Source Lines of Code"));
            }

			aggregatedResultsByMetric.put(metric, total);
		}
	}

	/**
	 * Each project contributes its assessment, or an empty Assessment when it has none, and the
	 * parts are merged into one result per metric.
	 */
	private static void aggregateAssessments(Set<String> assessments, Map<PublicProjectId, Map<String, Object>> metricsByProject, Map<String, Object> aggregatedResultsByMetric) {
		for (String metric : assessments) {
			List<Assessment> parts = new ArrayList<>();
			for (Map.Entry<PublicProjectId, Map<String, Object>> entry : metricsByProject.entrySet()) {
				parts.add((Assessment) entry.getValue().getOrDefault(metric, new Assessment()));
			}
			Assessment total = Assessment.aggregate(parts);
			aggregatedResultsByMetric.put(metric, total);
		}
	}

	/**
	 * Builds, per project, a map from metric name to the raw value stored at the path, keeping
	 * only metrics that the schema knows and the entry holds a non-null value for.
	 */
	private Map<PublicProjectId, Map<String, Object>> getMetricsByProject(List<PublicProjectId> projects, UniformPath uniformPath,
                                                                          UnresolvedCommitDescriptor commit,
                                                                          Set<String> absoluteMetrics, Set<String> densityMetrics, Set<String> assessments) throws StorageException {
        ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);
        Map<PublicProjectId, Map<String, Object>> valuesByProject = new HashMap<>();
        for (PublicProjectId publicProjectId : projects) {
            HashMap<String, Object> values = new HashMap<>();
            InternalProjectId internalProjectId = projectIndex.resolveToInternalId(publicProjectId);
            // Permission is checked for each project before any of its indexes are opened.
            getPermissions().checkProjectPermission(internalProjectId, EProjectPermission.VIEW);

            ProjectStorageSystem projectStorageSystem = getProjectStorageSystem(internalProjectId);
            // The schema is read at the same requested commit as the metric values.
            MetricSchemaIndex metricsSchemaIndex = projectStorageSystem.openProjectIndex(MetricSchemaIndex.class,
                    "metric-schema", determineHistoryOption(commit, internalProjectId).cloneToUnbranchedAccessOption());
			MetricDirectorySchema schema = metricsSchemaIndex.getPublicSchema();
            // The commit is resolved in each project (its default branch head without a commit).
            MetricDirectoryIndex metricsDirectoryIndex = projectStorageSystem.openProjectIndex(MetricDirectoryIndex.class,
                    "metrics-dir", determineHistoryOption(commit, internalProjectId));
			MetricDirectoryEntry directoryEntry = metricsDirectoryIndex.getMetricDirectoryEntry(uniformPath.toString());
			// A project without metrics at the path adds nothing, like a metric it has no value for.
			if (directoryEntry == null) {
				continue;
			}

            // Go through all metric columns and fill in the corresponding values
            for (String metricName : CollectionUtils.unionSet(absoluteMetrics, densityMetrics, assessments)) {
                int offset = schema.getValuePosition(metricName);

                // Metrics missing from the schema or null in the entry are left out, so
                // aggregation treats them as absent and falls back to its defaults.
                if (offset != MetricDirectorySchema.NOT_AVAILABLE_VALUE_POSITION
						&& directoryEntry.getValueWithoutNullAssert(offset) != null) {
					values.put(metricName, directoryEntry.getValue(offset));
				}
            }

			// A project with an entry is stored even when no requested metric had a value, and
			// then contributes only defaults.
			valuesByProject.put(publicProjectId, values);
		}

		return valuesByProject;
	}
}
