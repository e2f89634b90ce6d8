/*
 * Exposes REST endpoints under api/external-metrics for listing, adding, updating and deleting the
 * external metric schema entries kept in the global ExternalMetricsDescriptionIndex. Listing needs
 * no permission, while every change needs the global permission to edit the external metrics
 * schema. Adding and updating both validate entry identifiers before calling putMetrics, with
 * adding also running the custom external metrics validation and updating requiring that each
 * entry's metric ID already exists. Deleting first checks every analysis profile and refuses with
 * a bad request while any profile with the custom metrics tool still lists the metric in a
 * matching analysis group.
 */
package com.melnevo.service.external;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.configuration.tools.CustomExternalMetricsConfiguration;
import com.melnevo.index.project.ExternalMetricsDescriptionIndex;
import com.melnevo.service.metrics.schema.GlobalMetricSchemaService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.NamedConfigurableObjectBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.shared.data.MetricSchemaChangeEntry;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

@Path("api/external-metrics")
public class ExternalMetricDescriptionService extends ApiBase {

	/** Retrieves the available external metrics. */
	@GET
	@Operation(summary = "Get metrics", description = "Retrieves the available external metrics.", tags = {
			"External Metrics"
	})
	@RequiresNoPermission
	public List<MetricSchemaChangeEntry> getMetricSchemaEntries() throws StorageException {
		// Returns every stored entry without filtering.
		return openGlobalIndex(ExternalMetricsDescriptionIndex.class).getAllMetrics();
	}

	/**
	 * Adds a set of external metrics to the schema.
	 */
	@POST
	@PublicApi(since = EMelnevoVersion.VERSION_5_8_0)
	@Operation(summary = "Add metrics", description = "Adds a set of external metrics to the schema.", tags = {
			"External Metrics"
	}, responses = {
			@ApiResponse(responseCode = "400", description = "Invalid external metric entry provided."),
			@ApiResponse(responseCode = "400", description = "Invalid external metric description.")
	})
	@RequiresGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_METRICS_SCHEMA)
	public void addExternalMetrics(
			@RequestBody(required = true) List<MetricSchemaChangeEntry> metrics) throws StorageException {
		ExternalMetricsDescriptionIndex externalMetricsDescriptionIndex = openGlobalIndex(
				ExternalMetricsDescriptionIndex.class);
		// Each check runs before putMetrics, so a check that throws leaves the index unchanged.
		validateAndStoreMetrics(metrics, externalMetricsDescriptionIndex);
	}

	/**
	 * Updates a set of external metrics. Metric entry IDs <em>must</em> explicitly be
	 * set here in order to be resolvable.
	 */
	@PUT
	@Operation(summary = "Update metrics", description = "Updates a set of external metrics", tags = {
			"External Metrics"
	}, responses = {
			@ApiResponse(responseCode = "400", description = "Invalid external metric entry provided."),
			@ApiResponse(responseCode = "404", description = "The metric entry with given ID could not be found.")
	})
	@RequiresGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_METRICS_SCHEMA)
	public void updateExternalMetrics(
			@RequestBody(required = true) List<MetricSchemaChangeEntry> metrics) throws StorageException {
		ExternalMetricsDescriptionIndex externalMetricsDescriptionIndex = openGlobalIndex(
				ExternalMetricsDescriptionIndex.class);
		updateMetricEntries(metrics, externalMetricsDescriptionIndex);
	}

	@DELETE
	@Path("{metricName}")
	@Operation(summary = "Delete metric", description = "Deletes an external metric.", tags = {
			"External Metrics"
	}, responses = {
			@ApiResponse(responseCode = "400", description = "Empty content provided."),
			@ApiResponse(responseCode = "400", description = "Provided external metric is still used in analysis profile(s).")
	})
	@RequiresGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_METRICS_SCHEMA)
	public void deleteExternalMetric(
			@Parameter(description = "Metric to delete") @PathParam("metricName") String unsanitizedMetricName)
			throws StorageException {
		// A leading slash is removed, so "/lines" becomes "lines"; a name of just "/" becomes
		// empty and is rejected below.
		String metricName = StringUtils.stripPrefix(unsanitizedMetricName, "/");

		if (StringUtils.isEmpty(metricName)) {
			throw new BadRequestException("Empty content provided.");
		}

		ExternalMetricsDescriptionIndex externalMetricIndex = openGlobalIndex(
				ExternalMetricsDescriptionIndex.class);
		// An unknown name is not an error: the request completes without any change.
		MetricSchemaChangeEntry metricToBeDeleted = externalMetricIndex.getMetric(metricName);
		if (metricToBeDeleted != null) {
			// The usage check runs before removal, so a metric still referenced by a profile is
			// not removed by this call.
			checkMetricInUse(metricName, metricToBeDeleted);
			externalMetricIndex.removeMetric(metricName);
		}
	}

	/**
	 * Retrieves all analysis profiles and checks if the given metric is still a part
	 * of one of them. If so, this throws a {@link BadRequestException}.
	 */
	private void checkMetricInUse(String metricName, MetricSchemaChangeEntry metricToBeDeleted)
			throws StorageException, BadRequestException {
		// Loads every analysis profile and collects all of those using the metric, so the error
		// can name each of them rather than only the first.
		AnalysisProfileIndex analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class);

		List<AnalysisProfile> allProfiles = GlobalMetricSchemaService
				.getAllAnalysisProfiles(analysisProfileIndex);

		List<AnalysisProfile> profilesUsingMetric = allProfiles.stream()
				.filter(profile -> profileUsesCustomMetric(metricToBeDeleted, profile))
				.collect(Collectors.toList());

		if (!profilesUsingMetric.isEmpty()) {
			// The message quotes the metric name and is followed by the names of the profiles
			// found.
			throw new BadRequestException("External metric \"" + metricName + "\" is still used in analysis profile(s) " +
					CollectionUtils.map(profilesUsingMetric, NamedConfigurableObjectBase::getName));
		}

	}

	private void validateAndStoreMetrics(List<MetricSchemaChangeEntry> schemaEntries,
			ExternalMetricsDescriptionIndex externalMetricsDescriptionIndex)
			throws BadRequestException, StorageException {
		// Identifiers are checked first; then entries whose IDs are already in use are passed to
		// the warn helper before the custom metrics validation runs against the index.
		ExternalMetricsServiceUtils.validateIdentifiersInMetricSchemaEntries(schemaEntries);

		ExternalMetricsServiceUtils.warnIfMetricSchemaEntryIdAlreadyInUse(schemaEntries,
				getGlobalStorageSystem());

		CustomExternalMetricsConfiguration.validateCustomExternalMetrics(schemaEntries,
				externalMetricsDescriptionIndex);

		externalMetricsDescriptionIndex.putMetrics(schemaEntries);
	}

	private static void updateMetricEntries(List<MetricSchemaChangeEntry> schemaEntries,
			ExternalMetricsDescriptionIndex externalMetricsDescriptionIndex)
			throws BadRequestException, StorageException {
		// Unlike adding, updating skips the in-use warning and the custom metrics validation and
		// instead requires that each ID already exists.
		ExternalMetricsServiceUtils.validateIdentifiersInMetricSchemaEntries(schemaEntries);

		// The stored metrics are read once and each incoming entry is matched against them by
		// metric ID.
		List<MetricSchemaChangeEntry> customExternalMetrics = externalMetricsDescriptionIndex.getAllMetrics();
		for (MetricSchemaChangeEntry changeEntry : schemaEntries) {
			List<MetricSchemaChangeEntry> existingMetric = CollectionUtils.filter(customExternalMetrics,
					metric -> metric.getMetricId().equals(changeEntry.getMetricId()));

			// One unknown ID aborts the whole batch with 404 before putMetrics, so no entry of
			// that request is written.
			if (existingMetric.isEmpty()) {
				throw new NotFoundException("The metric with ID " + changeEntry.getMetricId() + " does not exist!");
			}
		}

		externalMetricsDescriptionIndex.putMetrics(schemaEntries);
	}

	/**
	 * @param metricEntry {@link MetricSchemaChangeEntry} of the metric to be checked for.
	 * <p>
	 * Returns {@code true} if the analysis profile contains an entry in its analysis
	 * groups, refering to the metric entry.
	 *
	 * @see AnalysisGroup#getOptionNames()
	 */
	private static boolean profileUsesCustomMetric(MetricSchemaChangeEntry metricEntry, AnalysisProfile profile) {
		// The metric is matched by its analysis group name and by the name of its metric directory
		// entry.
		String metricGroupName = metricEntry.getAnalysisGroup();
		String metricUiName = metricEntry.getMetricDirectoryEntry().getName();

		// Profiles without the custom metrics tool never count as users, whatever their groups
		// contain.
		if (!profile.getTools().contains(EAnalysisTool.CUSTOM_METRICS)) {
			return false;
		}

		// Groups of all quality indicators are gathered and only those whose name equals the
		// metric's group are kept.
		List<AnalysisGroup> analysisGroupsWithMetricGroupName = profile.getQualityIndicators().stream()
				.flatMap(indicator -> indicator.getGroups().stream())
				.filter(group -> group.getName().equals(metricGroupName))
				.collect(Collectors.toList());

		// For example, a metric in group G named M is in use by a profile with the custom metrics
		// tool whose indicator has a group G listing option M, while a group H listing M does not
		// count.
		return analysisGroupsWithMetricGroupName.stream()
				.anyMatch(group -> group.getOptionNames().contains(metricUiName));
	}

}
