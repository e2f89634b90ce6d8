package com.melnevo.index.configuration;

import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.index.configuration.service.EMetricThresholdConfigurationVersion;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.index.configuration.indexes.MetricThresholdConfigurationIndex;
import org.solmerio.engine.index.configuration.instance.MetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.index.configuration.instance.MetricThresholdGroup;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utilities for validating and importing {@link MetricThresholdConfiguration}s.
 */
public class MetricThresholdConfigurationUtils {

	/**
	 * Checks the given configuration: it needs a name, its base configurations must exist (without
	 * cycles), group names must be unique and not empty, the display names of the thresholds must
	 * be unique within their group, and each threshold must be valid.
	 */
	public static void validateMetricThresholdConfiguration(MetricThresholdConfiguration configuration,
			MetricThresholdConfigurationIndex index, GlobalStorageSystem globalStorageSystem)
			throws MetricThresholdConfigurationException, StorageException {
		if (StringUtils.isEmpty(configuration.getName())) {
			throw new MetricThresholdConfigurationException("The metric threshold configuration has no name.");
		}
		if (configuration.hasBaseConfiguration()) {
			if (configuration.getName().equals(configuration.getBaseConfigurationName())) {
				throw new MetricThresholdConfigurationException(
						"The metric threshold configuration " + configuration.getName() + " can not be based on itself.");
			}
			try {
				index.loadBaseConfigurations(configuration);
			} catch (StorageException e) {
				throw new MetricThresholdConfigurationException(e.getMessage());
			}
			// Detects cycles through the chain of base configurations.
			configuration.createEvaluatedConfigurationFromBaseConfigurations();
		}

		Set<String> groupNames = new HashSet<>();
		for (MetricThresholdGroup group : configuration.getMetricThresholdGroupsOfThisConfiguration()) {
			if (StringUtils.isEmpty(group.getName())) {
				throw new MetricThresholdConfigurationException("A metric threshold group has no name.");
			}
			if (!groupNames.add(group.getName())) {
				throw new MetricThresholdConfigurationException("Duplicate metric threshold group " + group.getName());
			}
			Set<String> displayNames = new HashSet<>();
			for (MetricThreshold threshold : group.getMetricThresholdList()) {
				if (!displayNames.add(threshold.getDisplayName())) {
					throw new MetricThresholdConfigurationException("Duplicate metric threshold "
							+ threshold.getDisplayName() + " in group " + group.getName());
				}
				threshold.validate();
			}
		}
	}

	/**
	 * Imports an exported metric threshold configuration: it is migrated to the current version,
	 * validated and stored. Replacing a configuration requires the permission to edit it, creating
	 * one the global permission to create configurations. If {@code makeCurrentUserOwner} is set,
	 * the current user becomes the owner of a newly created configuration.
	 */
	public static MetricThresholdConfiguration createMetricThresholdConfiguration(byte[] data,
			MetricThresholdConfigurationIndex index, ServicePermissions permissions, boolean makeCurrentUserOwner,
			GlobalStorageSystem globalStorageSystem) throws MigrationException, StorageException {
		MetricThresholdConfiguration configuration = MelnevoVersionContainer.fromJson(data,
				MetricThresholdConfiguration.class, EMetricThresholdConfigurationVersion.CURRENT_VERSION,
				"metric threshold configuration");

		String name = configuration.getName();
		boolean exists = index.getConfigurationWithoutLoadingBaseConfiguration(name) != null;
		if (exists) {
			permissions.checkBasicPermission(EBasicPermissionScope.METRIC_THRESHOLD_CONFIGURATIONS, name,
					EBasicPermission.EDIT);
		} else {
			permissions.checkGlobalPermission(EGlobalPermission.CREATE_METRIC_THRESHOLD_CONFIGURATIONS);
		}

		try {
			validateMetricThresholdConfiguration(configuration, index, globalStorageSystem);
		} catch (MetricThresholdConfigurationException e) {
			throw new MigrationException("Invalid metric threshold configuration " + name + ": " + e.getMessage(), e);
		}

		index.setValue(name, configuration);
		if (!exists && makeCurrentUserOwner) {
			permissions.createPermissionModifier().makeCurrentUserOwner(
					EBasicPermissionScope.METRIC_THRESHOLD_CONFIGURATIONS, name);
		}
		return configuration;
	}
}
