package com.melnevo.index.thresholds;

import java.util.Date;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.configuration.indexes.MetricThresholdConfigurationIndex;
import org.solmerio.engine.index.configuration.instance.MetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.MetricThresholdGroup;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.resource.metrics.MetricSchemaRetrieverFactory;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPath;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.index.metrics.threshold.MetricThresholdConfigurationDefaults;
import com.melnevo.index.metrics.threshold.MetricThresholdConfigurationInterval;

/**
 * Loads metric threshold configurations for a project: the stored (global) ones, and the built-in ones, which are
 * made from the metrics the project has.
 */
public class ProjectThresholdConfigurationUtils {

	/** Name of the single group of a built-in configuration. */
	private static final String BUILT_IN_GROUP_NAME = "Metrics";

	/** Loads the configuration for the project of the storage info at the point in history, see the other overload. */
	public static @Nullable MetricThresholdConfiguration loadThresholdConfiguration(String thresholdConfigurationName,
			boolean fullyLoadConfiguration, IStorageInfo storageInfo, HistoryAccessOption historyAccessOption,
			boolean includeBuiltInConfigurations) throws StorageException {
		return loadThresholdConfiguration(thresholdConfigurationName, fullyLoadConfiguration,
				storageInfo.getInternalId(), storageInfo.getPrimaryPublicId(), storageInfo.getProjectStorageSystem(),
				storageInfo.getGlobalStorageSystem(), new Date(historyAccessOption.getTimestampOrNow()),
				includeBuiltInConfigurations);
	}

	/**
	 * Loads the configuration with the name: a built-in one (if included) is made from the project's public metrics
	 * at the date, a stored one is read from the global index, with its base configurations if it is to be fully
	 * loaded. Returns null if there is no configuration of that name.
	 */
	public static @Nullable MetricThresholdConfiguration loadThresholdConfiguration(String thresholdConfigurationName,
			boolean fullyLoadConfiguration, InternalProjectId internalProjectId, PublicProjectId projectId,
			ProjectStorageSystem projectStorageSystem, GlobalStorageSystem globalStorageSystem, Date date,
			boolean includeBuiltInConfigurations) throws StorageException {
		if (includeBuiltInConfigurations
				&& MetricThresholdConfigurationDefaults.isBuiltInThresholdConfiguration(thresholdConfigurationName)) {
			return createBuiltInConfiguration(thresholdConfigurationName, projectStorageSystem, date);
		}
		MetricThresholdConfigurationIndex index = globalStorageSystem
				.openGlobalIndex(MetricThresholdConfigurationIndex.class);
		if (fullyLoadConfiguration) {
			return index.getConfigurationAndLoadBaseConfiguration(thresholdConfigurationName);
		}
		return index.getConfigurationWithoutLoadingBaseConfiguration(thresholdConfigurationName);
	}

	/**
	 * Returns the configuration with the name, fully loaded, over the time it is valid; null if there is no
	 * configuration of that name.
	 */
	public static @Nullable MetricThresholdConfigurationInterval getConfigurationInterval(
			String thresholdConfigurationName, Date date, IStorageInfo storageInfo) throws StorageException {
		MetricThresholdConfiguration configuration = loadThresholdConfiguration(thresholdConfigurationName, true,
				storageInfo.getInternalId(), storageInfo.getPrimaryPublicId(), storageInfo.getProjectStorageSystem(),
				storageInfo.getGlobalStorageSystem(), date, true);
		if (configuration == null) {
			return null;
		}
		return new MetricThresholdConfigurationInterval(configuration);
	}

	/**
	 * Makes a built-in configuration: one group with a threshold without values for each public code metric; the
	 * sidebar's leaves out the string and counter set metrics, which can't be rated.
	 */
	private static MetricThresholdConfiguration createBuiltInConfiguration(String name,
			ProjectStorageSystem projectStorageSystem, Date date) throws StorageException {
		MetricDirectorySchema schema = new MetricSchemaRetrieverFactory(projectStorageSystem)
				.createForType(UniformPath.EType.CODE)
				.getPublicMetricSchema(HistoryAccessOption.readTimestampUnbranched(date.getTime()));
		MetricThresholdConfiguration configuration = createEmptyConfiguration(name);
		MetricThresholdGroup group = configuration.getMetricThresholdGroupsOfThisConfiguration().get(0);
		for (MetricDirectorySchemaEntry entry : schema.getAllEntries()) {
			if (MetricThresholdConfigurationDefaults.SIDEBAR_DEFAULT.equals(name)
					&& (entry.getValueType() == EMetricValueType.STRING
							|| entry.getValueType() == EMetricValueType.COUNTER_SET)) {
				continue;
			}
			group.getMetricThresholdList().add(new MetricThreshold(entry.getName()));
		}
		return configuration;
	}

	/** Returns a configuration with the name and one empty group. */
	private static MetricThresholdConfiguration createEmptyConfiguration(String name) {
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode node = mapper.createObjectNode();
		node.put("name", name);
		node.putArray("metricThresholdGroups").addObject().put("name", BUILT_IN_GROUP_NAME);
		try {
			return mapper.treeToValue(node, MetricThresholdConfiguration.class);
		} catch (JsonProcessingException e) {
			throw new IllegalStateException("Cannot create built-in threshold configuration " + name, e);
		}
	}
}
