/*
 * Lists, reads, creates, updates and deletes metric threshold configurations kept in the global
 * configuration index, on top of a generic configuration-service base class whose hooks are
 * implemented at the end (index access, element lookup, validation, key, visible names, and
 * permission setup and removal). Built-in configurations are recognised by name through the
 * defaults class and handled apart: they are listed with stored ones, loaded per project, skip the
 * view check and cannot be deleted. Stored configurations are filtered or checked against the
 * caller's permissions, either by annotation or by explicit checks inside the methods. A
 * configuration can derive from a base configuration, and reads can return either the stored form
 * or one evaluated against its bases.
 */
package com.melnevo.service.project.metric_thresholds;

import com.melnevo.index.configuration.MetricThresholdConfigurationUtils;
import com.melnevo.index.metrics.threshold.MetricThresholdConfigurationDefaults;
import com.melnevo.index.thresholds.ProjectThresholdConfigurationUtils;
import com.melnevo.service.metrics.table.MetricTableServiceUtils;
import com.melnevo.service.permissions.PermissionFilterUtils;
import com.melnevo.service.project.ConfigurationServiceBase;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.index.configuration.indexes.MetricThresholdConfigurationIndex;
import org.solmerio.engine.index.configuration.instance.MetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.index.configuration.instance.MetricThresholdGroup;
import org.solmerio.engine.index.configuration.instance.NamedConfigurableObjectBase;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.authorization.RequiresBasicPermission;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * Provides services for metric threshold configurations.
 */
@Path("api/" + MetricThresholdConfigurationService.PATH_ROOT)
public class MetricThresholdConfigurationService
		extends ConfigurationServiceBase<MetricThresholdConfiguration> {

	/** Path to the service root directory. */
	public static final String PATH_ROOT = "metric-threshold-configurations";

	/** Returns a list of all available metric threshold configurations. */
	@GET
	@Operation(summary = "Get all metric threshold configurations", description = "Retrieves all available metric threshold configurations in the system.", tags = {
			"Metrics" })
	@RequiresNoPermission(description = "No permissions needed, as the service will only return metric threshold configurations visible to the current user.")
	public List<MetricThresholdConfiguration> getAllMetricThresholdConfigurations() throws StorageException {
		// Only stored configurations the caller may see are returned; unlike the names endpoint,
		// built-in ones are never added here.
		return PermissionFilterUtils.getVisibleMetricThresholdConfigurations(getPermissions(), getIndex());
	}

	/**
	 * Returns a list of all available metric threshold configuration names. Optionally includes all
	 * built-in thresholds.
	 */
	@GET
	@Operation(summary = "Get all metric threshold configuration names", description = "Retrieves the names of all available metric threshold configurations in the system.", tags = {
			"Metrics" })
	@Path("names")
	@RequiresNoPermission(description = "No permissions needed, as the service will only return the names of metric threshold configurations visible to the current user.")
	public List<String> getAllMetricThresholdConfigurationNames(
			@Parameter(description = "Parameter whether to include default configurations.") @QueryParam("include-default-configurations") boolean includeDefaultConfigurations)
			throws StorageException {
		// Without the flag the result is only the visible stored names.
		if (!includeDefaultConfigurations) {
			return listElementNames();
		}

		// Built-in names come first, then visible stored names: two built-ins and a stored "Team"
		// give [built-in 1, built-in 2, "Team"]. Nothing is de-duplicated.
		List<String> thresholdConfigurationNames = new ArrayList<>();
		thresholdConfigurationNames.addAll(
				Arrays.asList(MetricThresholdConfigurationDefaults.DEFAULT_THRESHOLD_CONFIGURATION_NAMES));
		thresholdConfigurationNames.addAll(listElementNames());
		return thresholdConfigurationNames;
	}

	/**
	 * Returns a list, the entries being the metric threshold configuration names and lists of the
	 * metrics included in the profile with that name. For this, include the built-in thresholds.
	 */
	@GET
	@Operation(summary = "Get all metrics for metric threshold configuration names", description = "Retrieves a list, the entries being the metric threshold configuration names and lists of the metrics included in the profile with that name.", tags = {
			"Metrics" })
	@Path("metrics")
	@RequiresNoPermission(description = "No permissions needed, as the service will only return the metrics and their profiles visible to the current user.")
	public List<MetricsForThresholdProfile> getAllMetricsForThresholdProfiles(
			@Parameter(description = "Project for which to return the metrics for threshold profiles.") @QueryParam("project") PublicProjectId projectId,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {
		// get all existing threshold configurations, including default ones
		List<String> thresholdConfigurationNames = getAllMetricThresholdConfigurationNames(true);
		// compute for all the threshold configurations what metrics exist in there
		HistoryAccessOption historyOption = determineHistoryOption(commit, projectId);

		// One entry per name, in the same order as the name list.
		ArrayList<MetricsForThresholdProfile> thresholdConfigurationMetrics = new ArrayList<>();

		for (String thresholdConfigurationName : thresholdConfigurationNames) {
			// Every name, built-in or stored, is loaded through the metric table utility for the
			// given project and history option, and the project storage system is fetched again on
			// each pass, so the cost grows with the number of visible configurations.
			MetricThresholdConfiguration thresholdConfiguration = MetricTableServiceUtils.loadThresholdConfiguration(
					projectId, thresholdConfigurationName, historyOption, getProjectStorageSystem(projectId),
					getGlobalStorageSystem());
			// Names are gathered group by group, then threshold by threshold, without removing
			// duplicates, so a metric with thresholds in two groups appears twice; only the groups
			// from getMetricThresholdGroupsOfThisConfiguration are walked.
			ArrayList<String> metricNames = new ArrayList<>();
			for (MetricThresholdGroup metricThresholdGroup : thresholdConfiguration
					.getMetricThresholdGroupsOfThisConfiguration()) {
				for (MetricThreshold threshold : metricThresholdGroup.getMetricThresholdList()) {
					metricNames.add(threshold.getMetricName());
				}
			}

			thresholdConfigurationMetrics.add(new MetricsForThresholdProfile(thresholdConfigurationName, metricNames));
		}

		return thresholdConfigurationMetrics;
	}

	/**
	 * Returns a metric threshold configuration if it exists.
	 *
	 * @param fullyLoadConfiguration optional parameter to load the configuration together with its base configurations
	 */
	@GET
	@Path("{metricThresholdConfigurationName}")
	@RequiresNoPermission(description = "Built-in metric threshold configurations require no access permissions. For the rest, view permission for the respective configuration is required.")
	@Operation(summary = "Get metric threshold configuration", description = "Retrieves the metric threshold configuration identified by given name.", tags = {
			"Metrics"}, responses = {
			@ApiResponse(responseCode = "404", description = "Metric threshold configuration with given name does not exist."),
			@ApiResponse(responseCode = "400", description = "Project name parameter must be specified to load a built-in configuration."),
			@ApiResponse(responseCode = "400", description = "Metric threshold base configuration specified but not loaded."),
			@ApiResponse(responseCode = "400", description = "Loop detected in metric threshold configuration.")})
	public MetricThresholdConfiguration getMetricThresholdConfiguration(
			@Parameter(description = "Project name to load built-in configurations for") @QueryParam("project-name") PublicProjectId projectId,
			@Parameter(description = "Parameter indicating if configuration should be loaded together with default configurations.") @QueryParam("load-with-base-configurations") boolean fullyLoadConfiguration,
			@PathParam("metricThresholdConfigurationName") String metricThresholdConfigurationName)
			throws StorageException {

		// Built-in names take a separate path that needs a project and skips the view-permission
		// check.
		if (MetricThresholdConfigurationDefaults.isBuiltInThresholdConfiguration(metricThresholdConfigurationName)) {
			return loadBuiltInThresholdConfiguration(metricThresholdConfigurationName, projectId,
					fullyLoadConfiguration);
		} else {
			// The lookup runs before the permission check, so an unknown name ends in the helper's
			// NotFoundException (404).
			MetricThresholdConfiguration metricThresholdConfiguration = getConfigurationWithBase(
					metricThresholdConfigurationName, fullyLoadConfiguration);
			// Manual permission check, applied only to non-default configurations.
			getPermissions().checkBasicPermission(EBasicPermissionScope.METRIC_THRESHOLD_CONFIGURATIONS,
					metricThresholdConfiguration.getName(), EBasicPermission.VIEW);
			// With the flag set, this is the configuration evaluated against its bases, not the
			// stored object.
			return metricThresholdConfiguration;
		}

	}

	/**
	 * Returns a list of names of deriving metric threshold configurations for a given metric threshold
	 * configuration if it exists.
	 */
	@GET
	@Path("{metricThresholdConfigurationName}/deriving-configuration-names")
	@RequiresNoPermission(description = "Built-in metric threshold configurations require no access permissions. For the rest, view permission for the respective configuration is required.")
	@Operation(summary = "Get names of deriving metric threshold configurations", description = "Retrieves names of deriving metric threshold configurations.", tags = {
			"Metrics" })
	public List<String> getDerivingMetricThresholdConfigurationNames(
			@PathParam("metricThresholdConfigurationName") String metricThresholdConfigurationName)
			throws StorageException {
		// no permission check for built-in threshold configurations
		if (!MetricThresholdConfigurationDefaults.isBuiltInThresholdConfiguration(metricThresholdConfigurationName)) {
			// The check uses the requested name and does not test that it exists; if it passes, an
			// unknown name just yields an empty list.
			getPermissions().checkBasicPermission(EBasicPermissionScope.METRIC_THRESHOLD_CONFIGURATIONS,
					metricThresholdConfigurationName, EBasicPermission.VIEW);
		}

		List<String> derivingConfigurations = new ArrayList<>();
		// Every entry in the index is scanned, not only visible ones, and only direct children
		// match: with C based on B and B based on A, asking for A returns just B.
		for (Pair<String, MetricThresholdConfiguration> entry : getIndex().getAllEntries()) {
			MetricThresholdConfiguration thresholdConfiguration = entry.getSecond();
			if (thresholdConfiguration.hasBaseConfiguration()) {
				// Exact, case-sensitive match with the requested name as receiver; the
				// hasBaseConfiguration guard above means only configurations with a base are
				// compared.
				if (metricThresholdConfigurationName.equals(thresholdConfiguration.getBaseConfigurationName())) {
					derivingConfigurations.add(thresholdConfiguration.getName());
				}
			}
		}

		return derivingConfigurations;
	}

	/** Deletes an existing metric threshold configuration. */
	@DELETE
	@RequiresBasicPermission(scope = EBasicPermissionScope.METRIC_THRESHOLD_CONFIGURATIONS, permissions = EBasicPermission.DELETE, entityPathParameter = "metricThresholdConfigurationName")
	@Operation(summary = "Delete metric threshold configuration", description = "Deletes the metric threshold configuration identified by the given name from the system", tags = {
			"Metrics" }, responses = {
			@ApiResponse(responseCode = "404", description = "Metric threshold configuration identified by the given name does not exist."),
			@ApiResponse(responseCode = "400", description = "Default metric threshold configuration cannot be removed.") })
	@Path("{metricThresholdConfigurationName}")
	public void deleteExternalCredentials(
			@Parameter(description = "Name of the metric threshold configuration to delete") @PathParam("metricThresholdConfigurationName") String metricThresholdConfigurationName)
			throws StorageException {

		// Built-in names are refused before any lookup, so they get 400 and never reach the stored
		// index.
		if (MetricThresholdConfigurationDefaults.isBuiltInThresholdConfiguration(metricThresholdConfigurationName)) {
			throw new BadRequestException("Cannot remove default metric threshold configuration!");
		} else {
			// The stored element is fetched first so deletion works on the actual stored object,
			// and a missing name fails here before anything is removed.
			MetricThresholdConfiguration metricThresholdConfiguration = getElementWithExistsCheck(
					metricThresholdConfigurationName);
			// Removes the element and, through deletePermissions below, the role assignments
			// recorded under its name.
			deleteElementAndPermissions(metricThresholdConfiguration);
		}
	}

	/** Creates a new metric threshold configuration. */
	@POST
	@RequiresGlobalPermission(EGlobalPermission.CREATE_METRIC_THRESHOLD_CONFIGURATIONS)
	@Operation(summary = "Create metric threshold configuration", description = "Creates a new metric threshold configuration.", tags = {
			"Metrics" }, responses = {
			@ApiResponse(responseCode = "400", description = "Provided metric threshold configuration not consistent."),
			@ApiResponse(responseCode = "400", description = "Metric threshold base configuration specified but not loaded."),
			@ApiResponse(responseCode = "400", description = "Loop detected in metric threshold configuration."),
			@ApiResponse(responseCode = "400", description = "Assessment specification is not set."),
			@ApiResponse(responseCode = "400", description = "Invalid sub path for threshold with metric from source schema."),
			@ApiResponse(responseCode = "400", description = "One of the groups contains a threshold with a non-unique display name.")})
	public void createMetricThresholdConfiguration(
			@RequestBody(required = true) MetricThresholdConfiguration newValue) throws StorageException {
		// The overridden hooks at the end of this class (validation, key, owner assignment) are
		// what this class adds to the inherited create call.
		createElementAndPermissions(newValue);
	}

	/** Updates an existing metric threshold configuration. */
	@PUT
	@RequiresNoPermission(description = "Requires the edit permission for the respective metric threshold configuration.")
	@Operation(summary = "Update metric threshold configuration", description = "Updates the metric threshold configuration identified by the given name with the value in the request body.", tags = {
			"Metrics" }, responses = {
			@ApiResponse(responseCode = "404", description = "Metric threshold configuration with given name does not exist.") })
	public void updateMetricThresholdConfiguration(
			@RequestBody(required = true) MetricThresholdConfiguration newValue) throws StorageException {
		// The name inside the body picks the configuration to update, so a name cannot be changed
		// through this endpoint.
		String metricThresholdConfigurationName = newValue.getName();
		// Existence is checked before the EDIT permission, so an unknown name fails here, before
		// any permission check.
		MetricThresholdConfiguration metricThresholdConfiguration = getElementWithExistsCheck(
				metricThresholdConfigurationName);
		getPermissions().checkBasicPermission(EBasicPermissionScope.METRIC_THRESHOLD_CONFIGURATIONS,
				metricThresholdConfigurationName, EBasicPermission.EDIT);
		// Both the stored element and the new value are handed to the inherited update.
		updateElement(metricThresholdConfiguration, newValue);
	}

	/**
	 * Helper method to get a metric threshold configuration, that is superimposed on the base
	 * configuration (if wanted with fullyLoadConfiguration).
	 */
	private MetricThresholdConfiguration getConfigurationWithBase(String thresholdConfigurationName,
																  boolean fullyLoadConfiguration) throws StorageException {
		MetricThresholdConfiguration thresholdConfiguration;
		// With the flag, getElement loads the configuration together with its base configuration;
		// without it the index returns it alone.
		if (fullyLoadConfiguration) {
			thresholdConfiguration = getElement(thresholdConfigurationName);
		} else {
			thresholdConfiguration = getIndex()
					.getConfigurationWithoutLoadingBaseConfiguration(thresholdConfigurationName);
		}

		// Either lookup can give null for an unknown name, and both cases become 404.
		if (thresholdConfiguration == null) {
			throw new NotFoundException(
					"Threshold configuration with name " + thresholdConfigurationName + " could not be found.");
		}

		// A fully loaded configuration is then evaluated against its base configurations;
		// evaluation errors become 500 here.
		if (fullyLoadConfiguration) {
			try {
				return thresholdConfiguration.createEvaluatedConfigurationFromBaseConfigurations();
			} catch (MetricThresholdConfigurationException e) {
				throw new InternalServerErrorException(e.getMessage(), e);
			}
		} else {
			// Returned as stored, with no base merged in.
			return thresholdConfiguration;
		}
	}

	/** Helper method to load a built-in metric thresholds configuration. */
	private MetricThresholdConfiguration loadBuiltInThresholdConfiguration(String thresholdConfigurationName,
																		   PublicProjectId projectId, boolean fullyLoadConfiguration) throws StorageException {
		// Built-in configurations are resolved per project, so a missing project gives 400 before
		// any storage is opened.
		if (projectId == null) {
			throw new BadRequestException("Project name must be specified to load a built-in configuration");
		}

		ProjectIndex projectIndex = getGlobalStorageSystem().openGlobalIndex(ProjectIndex.class);
		// Both the internal and the public id are passed on, since the loader takes both.
		InternalProjectId internalProjectId = projectIndex.resolveToInternalId(projectId);
		ProjectStorageSystem projectStorageSystem = getIndexLayer().openProjectStorageSystem(projectId);

		// The reference date is today with the time part removed, taken from
		// DateUtils.getNowWithoutTime.
		return ProjectThresholdConfigurationUtils.loadThresholdConfiguration(thresholdConfigurationName,
				fullyLoadConfiguration, internalProjectId, projectId, projectStorageSystem, getGlobalStorageSystem(),
				DateUtils.getNowWithoutTime(), true);
	}

	// Methods for ConfigurationServiceBase

	@Override
	protected MetricThresholdConfiguration getElement(String thresholdConfigurationName) throws StorageException {
		// Unlike the lookup in getConfigurationWithBase without the flag, this one loads the base
		// configuration as well.
		return getIndex().getConfigurationAndLoadBaseConfiguration(thresholdConfigurationName);
	}

	@Override
	protected MetricThresholdConfigurationIndex getIndex() throws StorageException {
		// Each call opens the global index again; methods here call getIndex repeatedly instead of
		// keeping a handle.
		return openGlobalIndex(MetricThresholdConfigurationIndex.class);
	}

	@Override
	protected void validateElement(MetricThresholdConfiguration metricThresholdConfiguration)
			throws StorageException, InternalServerErrorException {
		// Validation runs against the current index and global storage, so checks involving other
		// stored configurations see the present state.
		try {
			MetricThresholdConfigurationUtils.validateMetricThresholdConfiguration(metricThresholdConfiguration,
					getIndex(), getGlobalStorageSystem());
		} catch (MetricThresholdConfigurationException e) {
			// Validation failures become 400, matching the create endpoint's documented 400
			// responses.
			throw new BadRequestException(e.getMessage(), e);
		}
	}

	@Override
	protected String getElementKey(MetricThresholdConfiguration element) {
		// The name is the key: lookups, permission checks and role assignments all address a
		// configuration by it.
		return element.getName();
	}

	@Override
	protected List<String> listElementNames() throws StorageException {
		// Only visible stored configurations are mapped to names; built-in names are not included.
		return CollectionUtils.map(
				PermissionFilterUtils.getVisibleMetricThresholdConfigurations(getPermissions(), getIndex()),
				NamedConfigurableObjectBase::getName);
	}

	@Override
	protected void createPermissions(MetricThresholdConfiguration newElement) throws StorageException {
		// The creating user becomes owner of the new configuration's name.
		getPermissions().createPermissionModifier().makeCurrentUserOwner(
				EBasicPermissionScope.METRIC_THRESHOLD_CONFIGURATIONS, newElement.getName());
	}

	@Override
	protected void deletePermissions(MetricThresholdConfiguration deletedElement) throws StorageException {
		// All role assignments for the name are removed, so they do not outlive the configuration.
		getPermissions().createPermissionModifier().removeBasicRoleInstanceAssignments(
				EBasicPermissionScope.METRIC_THRESHOLD_CONFIGURATIONS, deletedElement.getName());
	}

}
