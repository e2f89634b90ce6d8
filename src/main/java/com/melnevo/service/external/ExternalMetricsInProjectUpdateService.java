/*
 * Works out which external metrics are enabled in a project and records them as a metric schema
 * change in an external analysis session. The POST endpoint only fills session query options: the
 * commit from parameter t, a fixed message and a fixed partition. It then passes them to the
 * inherited process method. processRequest updates the project's analysis profile and matches its
 * options set to true against the global external metric descriptions. It inserts the matching
 * descriptions into the session index as one import info.
 */
package com.melnevo.service.external;

import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;
import com.melnevo.index.project.ExternalMetricsDescriptionIndex;
import com.melnevo.service.external.input.SessionBasedExternalAnalysisServiceBase;
import com.melnevo.service.external.input.SessionBasedExternalAnalysisServiceQueryOptions;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.EComplexPermission;
import org.solmerio.engine.service.api.authorization.RequiresComplexPermission;
import org.solmerio.engine.service.api.util.IExternalUploadRequestPart;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.MetricSchemaChangeEntry;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoMetricSchemaChange;
import org.eclipse.jetty.http.HttpMethod;

/**
 * Service for updating external metrics in a project
 */
@Path("api/projects/{project}/metric-update")
public class ExternalMetricsInProjectUpdateService extends
		SessionBasedExternalAnalysisServiceBase<SessionBasedExternalAnalysisServiceQueryOptions> {

	/**
	 * Fixed upload message and partition name set on the options of every call to this endpoint.
	 */
	private static final String COMMIT_MESSAGE = "Update metrics schema in project.";
	private static final String UPDATE_METRICS_IN_PROJECT_PARTITION = "update-metrics-in-project-partition";

	/**
	 * Updates the metric schema with all existing and enabled external metrics on the given commit
	 */
	@POST
	@RequiresComplexPermission(EComplexPermission.MAY_CONFIGURE_ANALYSIS_PROFILES)
	@Operation(
			summary = "Update project metric schema",
			description = "Updates the project metric schema with the entries in the analysis profile.",
			tags = {"Project", "External Metrics"},
			responses = @ApiResponse(
					responseCode = "400",
					description = "Upload was rejected, because it refers to a timestamp too far back in time."
			)
	)
	public void updateProjectMetricSchema(
			@Parameter(
					description = "This parameter can be used to pass a timestamp giving the time (in milliseconds " +
							"since 1970) for which the data should be provided. This can optionally be prefixed by " +
							"the name of the branch, followed by a colon."
			) @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {
		SessionBasedExternalAnalysisServiceQueryOptions parameters = new SessionBasedExternalAnalysisServiceQueryOptions();
		parameters.setCommit(commit);
		parameters.setUploadMessage(COMMIT_MESSAGE);
		parameters.setPartition(UPDATE_METRICS_IN_PROJECT_PARTITION);
		process(HttpMethod.POST, null, parameters, "auto-create");
	}

	@Override
	protected void processRequest(
			ExternalAnalysisSessionInfo session,
			ExternalAnalysisImportSessionIndex sessionIndex,
			List<IExternalUploadRequestPart> externalAnalysisResults,
			SessionBasedExternalAnalysisServiceQueryOptions parameters
	) throws StorageException {
		// Only these global descriptions can appear in the result, because enabled options without
		// a matching description are filtered out.
		List<MetricSchemaChangeEntry> existingDescriptions = openGlobalIndex(ExternalMetricsDescriptionIndex.class)
				.getAllMetrics();
		AnalysisProfileIndex analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class);

		// The updated profile, not the stored one, decides which metrics count as enabled.
		AnalysisProfile newAnalysisProfile = AnalysisProfileUtils
				.updateAnalysisProfile(analysisProfileIndex, getProjectStorageSystem());

		List<MetricSchemaChangeEntry> activatedMetrics = findEnabledMetricsInProfile(
				newAnalysisProfile,
				existingDescriptions
		);

		// An empty result still inserts one import info, carrying an empty metric list.
		commitNewMetrics(sessionIndex, session, activatedMetrics);
	}

	/**
	 * Keys are each description's metric directory entry name, and group option names are matched
	 * against these. Example: with descriptions named x and y and a group with options x="TRUE",
	 * y="false" and z="true", only x's entry is returned. y is not true, and z has no description.
	 * A name enabled in two groups appears twice in the result. Two descriptions with the same
	 * directory name make toMap throw IllegalStateException.
	 */
	private static List<MetricSchemaChangeEntry> findEnabledMetricsInProfile(
			AnalysisProfile newAnalysisProfile,
			List<MetricSchemaChangeEntry> existingDescriptions
	) {
		Map<String, MetricSchemaChangeEntry> entriesMappedByGroupName = existingDescriptions.stream().collect(
				Collectors.toMap(entry -> entry.getMetricDirectoryEntry().getName(), Function.identity()));

		return newAnalysisProfile.getQualityIndicators().stream()
				.flatMap(
						indicator -> indicator.getGroups().stream()
				)
				.flatMap(group -> enabledMetricNames(entriesMappedByGroupName, group))
				.map(entriesMappedByGroupName::get)
				.collect(Collectors.toList());
	}

	private static Stream<String> enabledMetricNames(
			Map<String, MetricSchemaChangeEntry> entriesMappedByGroupName,
			AnalysisGroup group
	) {
		// The value must equal "true" ignoring case, and only names present in the map pass, so
		// the later map lookup never yields null.
		return group.getOptionNames().stream()
				.filter(name -> group.getOptionValue(name).equalsIgnoreCase("true") &&
						entriesMappedByGroupName.containsKey(name));
	}

	/**
	 * Wraps the list in one metric-schema-change info inside one ExternalAnalysisImportInfos and
	 * stores that single batch for the session.
	 */
	private static void commitNewMetrics(ExternalAnalysisImportSessionIndex sessionIndex,
										 ExternalAnalysisSessionInfo session,
										 List<MetricSchemaChangeEntry> activatedMetrics) throws StorageException {
		ExternalAnalysisImportInfoMetricSchemaChange info = new ExternalAnalysisImportInfoMetricSchemaChange(
				activatedMetrics);
		ExternalAnalysisImportInfos infos = new ExternalAnalysisImportInfos(Collections.singletonList(info));

		sessionIndex.insertImportInfos(session, Collections.singletonList(infos));
	}
}
