/*
 * Moves metric threshold configurations in and out of the global configuration index as files
 * through two REST endpoints. Import reads each uploaded multipart part as raw bytes and passes
 * it, with the caller's permissions and the global storage system, to a utility that creates the
 * configuration; a migration failure becomes a 400 response. Export strips a file suffix from the
 * requested name, looks the configuration up without resolving its base configuration, and returns
 * it with the current version marker as a file download. Each call opens the global index itself,
 * and no state is kept between requests.
 */
package com.melnevo.service.project.metric_thresholds;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.index.configuration.MetricThresholdConfigurationUtils;
import com.melnevo.index.configuration.service.EMetricThresholdConfigurationVersion;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;

import org.solmerio.engine.index.configuration.indexes.MetricThresholdConfigurationIndex;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresBasicPermission;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.api.doc.EServiceType;
import org.solmerio.engine.service.api.doc.ServiceType;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.lib.commons.string.StringUtils;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataParam;

/**
 * Service for importing/exporting metric threshold configuration
 */
@Path("api/metric-thresholds")
@ServiceType(EServiceType.WEB_UI)
public class MetricThresholdConfigurationImportExportService extends ApiBase {

	/**
	 * Form field name for the uploaded configuration files; every part under this name is imported
	 * on its own, so one request can carry several files.
	 */
	private static final String MULTIPART_DATA_PARAMETER_NAME = "metric-threshold-configuration-data";

	/** Import a metric threshold configuration. */
	@POST
	@Path("import")
	@RequiresNoPermission(description = "The service will only allow to import metric threshold configurations for projects that are visible to current user.")
	@Operation(summary = "Import metric threshold configuration", description = "Import metric threshold configuration.")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public void importMetricThresholdsConfiguration(
			@FormDataParam(MULTIPART_DATA_PARAMETER_NAME) List<FormDataBodyPart> metricThresholdsData)
			throws StorageException {
		// Fetched once before the loop and shared by the import of every part.
		GlobalStorageSystem globalStorageSystem = getGlobalStorageSystem();
		MetricThresholdConfigurationIndex metricThresholdIndex = openGlobalIndex(
				MetricThresholdConfigurationIndex.class);
		// Parts are handled in order, and an exception ends the loop, so parts before a failing
		// one have already gone through the creation call; an empty list does nothing.
		for (FormDataBodyPart data : metricThresholdsData) {
			try {
				// The whole part is read into memory as bytes; the caller's permissions travel
				// with it because the endpoint declares no permission requirement of its own.
				MetricThresholdConfigurationUtils.createMetricThresholdConfiguration(data.getEntityAs(byte[].class),
						metricThresholdIndex, getPermissions(), true, globalStorageSystem);
			} catch (MigrationException e) {
				// Only migration failures become 400; a StorageException propagates unchanged.
				throw new BadRequestException(
						"The metric threshold configuration could not be migrated: " + e.getMessage(), e);
			}
		}
	}

	/** Export a metric threshold configuration. */
	@GET
	@Path("{target}/export")
	@RequiresBasicPermission(permissions = EBasicPermission.VIEW, scope = EBasicPermissionScope.METRIC_THRESHOLD_CONFIGURATIONS, entityPathParameter = "target")
	@Operation(summary = "Export metric threshold configuration", description = "Export metric threshold configuration.")
	public Response exportMetricThresholdsConfiguration(
			@Parameter(description = "Metric threshold configuration name.") @PathParam("target") String target)
			throws StorageException {
		// For example, "Strict.tsthresholds" gives the lookup name "Strict", while the unmodified
		// target is still used in the error message and the download call.
		String configName = StringUtils.stripSuffix(target, ".tsthresholds");
		MetricThresholdConfigurationIndex metricThresholdIndex = openGlobalIndex(
				MetricThresholdConfigurationIndex.class);
		// Loaded without its base configuration, so the export holds the configuration as stored,
		// not merged with its base.
		MetricThresholdConfiguration metricThresholdConfiguration = metricThresholdIndex
				.getConfigurationWithoutLoadingBaseConfiguration(configName);
		// An unknown name is reported as 400, not 404.
		if (metricThresholdConfiguration == null) {
			throw new BadRequestException("Metric threshold configuration '" + target + "' not found!");
		}

		// The current format version is sent along with the configuration, and the unmodified
		// target is passed to the download call.
		return MelnevoVersionContainer.toFileDownload(metricThresholdConfiguration,
				EMetricThresholdConfigurationVersion.CURRENT_VERSION, target);
	}
}
