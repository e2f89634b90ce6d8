/*
 * Accepts a list of per-path metric values over REST, checks each value against the project's
 * metric schema, converts it to the stored type and merges the result into an external-analysis
 * import session. uploadExternalMetrics widens the typed JSON body to generic request parts and
 * passes them to the inherited process method. processRequest gets those parts back together with
 * the session and its index. It builds a lookup from metric name to schema entry, converts every
 * value through ensureCorrectFormat and its helpers, and inserts all infos in one call at the end.
 * Any invalid value throws a bad request exception inside the conversion loop, before that insert
 * is reached.
 */
package com.melnevo.service.external.input;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.resource.metrics.IMetricSource;
import org.solmerio.engine.index.resource.metrics.IndexMetricSource;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.util.IExternalUploadRequestPart;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoMetrics;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.PairList;
import org.eclipse.jetty.http.HttpMethod;

/**
 * The path carries both the project and the session id, and the base class is typed with the same
 * query options that the endpoint binds as its bean parameter.
 */
@Path("api/projects/{project}/external-analysis/session/{sessionId}/external-metrics")
public class ExternalMetricsUploadService
		extends SessionBasedExternalAnalysisServiceBase<SessionBasedExternalAnalysisServiceQueryOptions> {

	/**
	 * REST entry point for a batch of metric entries; Jackson builds each ExternalMetricsEntry
	 * through its JsonCreator constructor from objects with "path" and "metrics" properties.
	 */
	@POST
	@PublicApi(since = EMelnevoVersion.VERSION_5_9_0)
	@Operation(
			summary = "Upload external metrics",
			description = "Adds external metrics to the session. " +
					"For performance reasons, it is recommended to batch calls to this service, i.e. not commit all files using single calls.",
			tags = {"External Analysis", "External Metrics"},
			responses = {
					@ApiResponse(responseCode = "404", description = "Revision provided in the query parameter could not be found."),
					@ApiResponse(responseCode = "404", description = "No session with provided id found."),
					@ApiResponse(responseCode = "400", description = "Partition name not provided."),
					@ApiResponse(responseCode = "400", description = "Provided partition name is different from the one used to create the session."),
					@ApiResponse(responseCode = "400", description = "Provided upload message is different from the one used to create the session."),
					@ApiResponse(responseCode = "400", description = "Upload was rejected, because it refers to a timestamp too far back in time."),
					@ApiResponse(responseCode = "400", description = "Session has been committed or deleted."),
					@ApiResponse(responseCode = "400", description = "Attempted to upload value for metric which is not configured in the metric schema."),
					@ApiResponse(responseCode = "400", description = "Attempted to upload null value for metric which is not allowed."),
					@ApiResponse(responseCode = "400", description = "Upload of counter set metrics not supported."),
					@ApiResponse(responseCode = "400", description = "Unknown/unsupported value type."),
					@ApiResponse(responseCode = "400", description = "Upload of non-numeric value for this type of metric is not supported."),
					@ApiResponse(responseCode = "400", description = "Upload of non-list/non-array value for this type of metric is not supported."),
					@ApiResponse(responseCode = "400", description = "Expected array/list of size 3 for an assessment metric."),
					@ApiResponse(responseCode = "400", description = "Upload of null value as component type of an assessment metric is not supported."),
					@ApiResponse(responseCode = "400", description = "Upload of non-numeric value as component type for assessment metric is not supported.")
			})
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	public void uploadExternalMetrics(
			@PathParam("sessionId")
			@Parameter(description = "If session ID is provided, the results will be appended to the given session instead of creating a new session. "
					+ "Use \"auto-create\" in place of session ID to create a new session, perform upload and commit session in one step.")
			String sessionId,
			@BeanParam
			SessionBasedExternalAnalysisServiceQueryOptions parameters,
			@RequestBody(required = true)
			List<ExternalMetricsEntry> externalMetrics
	) throws StorageException {
		// The copy is needed because a List<ExternalMetricsEntry> is not assignable to
		// List<IExternalUploadRequestPart> under Java generics; building a new ArrayList widens
		// the element type without casting the list.
		List<IExternalUploadRequestPart> requestParts = new ArrayList<>(externalMetrics);
		// The parts travel on as generic request parts; processRequest casts each one back to
		// ExternalMetricsEntry, so only that type of part can pass through it.
		process(HttpMethod.POST, requestParts, parameters, sessionId);
	}

	/**
	 * Resolves every metric name against the current schema, converts the values, and merges one
	 * import info per uploaded path into the session index.
	 */
	@Override
	protected void processRequest(
			ExternalAnalysisSessionInfo session,
			ExternalAnalysisImportSessionIndex sessionIndex,
			List<IExternalUploadRequestPart> findingData,
			SessionBasedExternalAnalysisServiceQueryOptions parameters
	) throws StorageException {
		// The schema is read at the head of unbranched history, so values are checked against the
		// current metric configuration.
		MetricSchemaIndex metricSchemaIndex = openProjectIndex(
				MetricSchemaIndex.class,
				"metric-schema",
				HistoryAccessOption.readHeadUnbranched()
		);

		List<IMetricSource> metricSources = metricSchemaIndex.getMetricSources();
		MetricDirectorySchema schema = metricSchemaIndex.getSchema(false);
		// The loop below pairs source i with schema entry i by position; if the two lists differed
		// in length, names and value types would be misaligned, so this assertion stops processing
		// first.
		CCSMAssert.isTrue(
				metricSources.size() == schema.getAllEntries().size(),
				"Expecting sources and schema to be of same size!"
		);
		// Only index metric sources get a key, namely their metric partition. A name that belongs
		// to any other kind of source, or to no source, finds no entry here and is rejected later
		// as not configured. If two sources share a partition, HashMap.put keeps the entry of the
		// later index.
		Map<String, MetricDirectorySchemaEntry> schemaEntryByName = new HashMap<>();
		for (int i = 0; i < metricSources.size(); ++i) {
			IMetricSource metricSource = metricSources.get(i);
			// Only index metric sources are mapped, keyed by their metric partition
			if (metricSource instanceof IndexMetricSource) {
				schemaEntryByName
						.put(((IndexMetricSource) metricSource).getMetricPartition(), schema.getEntry(i));
			}
		}
		List<ExternalAnalysisImportInfo<?>> infos = new ArrayList<>();
		// Each request part becomes exactly one metrics info, so an upload of three paths yields
		// three infos.
		for (IExternalUploadRequestPart requestPart : findingData) {
			PairList<String, Serializable> metrics = new PairList<>();
			// A part of any other implementing type would fail this cast with a ClassCastException
			// rather than a bad request.
			ExternalMetricsEntry externalFindingFileData = (ExternalMetricsEntry) requestPart;
			// An empty metrics map is accepted and yields an info with no metric pairs for that
			// path.
			for (Map.Entry<String, Object> entry : externalFindingFileData.metrics.entrySet()) {
				String metricName = entry.getKey();
				// A missing schema entry reaches ensureCorrectFormat as null, which turns it into
				// the "not configured" bad request; the first failing value ends the whole
				// request.
				metrics.add(metricName, ensureCorrectFormat(entry.getValue(), schemaEntryByName.get(metricName), metricName));
			}
			// The path is passed on exactly as uploaded; it is not checked or normalized here.
			infos.add(new ExternalAnalysisImportInfoMetrics(externalFindingFileData.path, metrics));
		}
		// All infos of this request are wrapped into one ExternalAnalysisImportInfos and merged
		// into the session in a single call.
		sessionIndex.insertAndMergeImportInfos(session, Collections.singletonList(new ExternalAnalysisImportInfos(infos)));
	}

	/** Transform generic Java objects into the required format. Throws a bad request exception for invalid formats. */
	private static Serializable ensureCorrectFormat(Object value, MetricDirectorySchemaEntry schemaEntry,
													String metricName) throws BadRequestException {
		// The schema check comes first, so an unknown metric is reported as unconfigured even when
		// its value is also null.
		if (schemaEntry == null) {
			throw new BadRequestException(
					"Attempted to upload value for metric " + metricName + " which is not configured in the metric schema. Please check your analysis profile!");
		}
		if (value == null) {
			throw new BadRequestException(
					"Attempted to upload null value for metric " + metricName + " which is not allowed!");
		}
		// Note that values may have been parsed from a Json object, so the different types shouldn't matter
		switch (schemaEntry.getValueType()) {
		// A JSON integer such as 42 arrives as an Integer and a decimal such as 4.2 as a Double;
		// both pass the Number check and are stored as doubles (42.0 and 4.2).
		case NUMERIC:
			checkIsNumber(value, "numeric", metricName);
			return ((Number) value).doubleValue();
		case TIMESTAMP:
			checkIsNumber(value, "timestamp", metricName);
			// longValue drops any fraction, so an uploaded 1700.9 is stored as 1700.
			return ((Number) value).longValue();
		case ASSESSMENT:
			// No number check happens here, because an assessment must be a list;
			// convertToAssessment checks its shape and its components.
			return convertToAssessment(value, metricName);
		case COUNTER_SET:
			throw new BadRequestException("Upload of counter set metrics not supported! Metric name: " + metricName);
		// Covers every other value type, so adding a type to the schema without a case here makes
		// uploads for it fail with a bad request.
		default:
			throw new BadRequestException("Unknown/unsupported value type " + schemaEntry.getValueType() + "! Metric name: " + metricName);
		}
	}

	/**
	 * The caller has already rejected null values, so getClass can be called on value to build the
	 * message.
	 */
	private static void checkIsNumber(Object value, String typeNameForErrorMessage, String metricName)
			throws BadRequestException {
		if (!(value instanceof Number)) {
			throw new BadRequestException(
					"Upload of non-numeric value of type " + value.getClass().getSimpleName() + " for " + typeNameForErrorMessage + " metric " + metricName + " not supported!");
		}
	}

	/**
	 * Builds an Assessment from a three-element list of counts in the fixed order green, yellow,
	 * red.
	 */
	private static Serializable convertToAssessment(Object value, String metricName) throws BadRequestException {
		Assessment assessment = new Assessment();
		// Assessments should be uploaded as list/array
		if (!(value instanceof List<?>)) {
			throw new BadRequestException(
					"Upload of non-list/non-array value of type " + value.getClass().getSimpleName() + " for assessment metric " + metricName + " not supported!");
		}
		// List's content may again be a Json object or something parsed from it, so the type can't be trusted
		List<?> valueList = (List<?>) value;
		// Exactly three components are required; both [1, 2] and [1, 2, 3, 4] are rejected.
		if (valueList.size() != 3) {
			throw new BadRequestException("Expected array/list of size 3 for assessment metric " + metricName + "!");
		}
		// The position decides the colour: the list [5, 2, 1] gives green 5, yellow 2 and red 1.
		assessment.add(ETrafficLightColor.GREEN, getAssessmentIntValue(valueList.get(0), metricName));
		assessment.add(ETrafficLightColor.YELLOW, getAssessmentIntValue(valueList.get(1), metricName));
		assessment.add(ETrafficLightColor.RED, getAssessmentIntValue(valueList.get(2), metricName));
		return assessment;
	}

	/**
	 * Converts one assessment component, rejecting null and non-numeric values with messages that
	 * name the metric.
	 */
	private static int getAssessmentIntValue(Object value, String metricName) throws BadRequestException {
		if (value == null) {
			throw new BadRequestException("Upload of null value as component type of an assessment metric for metric " + metricName + " not supported!");
		}
		if (!(value instanceof Number)) {
			throw new BadRequestException(
					"Upload of non-numeric value of type " + value.getClass().getSimpleName() + " as component type for assessment metric " + metricName + " not supported!");
		}
		// intValue truncates fractions, so 2.9 becomes 2; a Long outside the int range is narrowed
		// to its low 32 bits.
		return ((Number) value).intValue();
	}

	/**
	 * The external metric values uploaded for a single path.
	 */
	public static class ExternalMetricsEntry implements IExternalUploadRequestPart {

		/**
		 * The entity, i.e. the path of the artifact to which metrics are being
		 * added.
		 */
		private static final String PATH_PROPERTY = "path";

		/**
		 * The metrics that are added for the entity.
		 */
		private static final String METRICS_PROPERTY = "metrics";

		/**
		 * The path of the artifact to which the metrics are added.
		 */
		@JsonProperty(PATH_PROPERTY)
		private final String path;

		/**
		 * The metric values by metric name.
		 */
		@JsonProperty(METRICS_PROPERTY)
		private final Map<String, Object> metrics;

		/** Constructor. */
		@JsonCreator
		public ExternalMetricsEntry(@JsonProperty(PATH_PROPERTY) String path,
									@JsonProperty(METRICS_PROPERTY) Map<String, Object> metrics) {
			// The arguments are stored as given, with no copy and no null check; processRequest
			// reads both fields directly.
			this.path = path;
			this.metrics = metrics;
		}
	}
}
