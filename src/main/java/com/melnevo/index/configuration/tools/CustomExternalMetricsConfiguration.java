package com.melnevo.index.configuration.tools;

import com.melnevo.index.project.ExternalMetricsDescriptionIndex;

import eu.galriro.check.framework.core.option.EToolCheckOptionType;
import eu.galriro.check.framework.scanner.ELanguage;

import jakarta.ws.rs.BadRequestException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.BooleanOptionDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.ExternalToolCheckOptionDescriptor;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.MetricSchemaChangeEntry;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * The custom metrics that external tools upload (see {@link ExternalMetricsDescriptionIndex}) in an analysis profile:
 * each description's analysis group is an analysis group of the tool {@link EAnalysisTool#CUSTOM_METRICS} with a
 * boolean option per metric, named after the metric, that switches the metric on (see the project's metric update).
 * Also the rules the descriptions must follow.
 */
public class CustomExternalMetricsConfiguration extends AnalysisConfigurationBase {

	/** The quality indicator of the groups. */
	private static final String QUALITY_INDICATOR = EAnalysisTool.CUSTOM_METRICS.getReadableName();

	/** The values of the options, by metric name. */
	private final Map<String, Object> valueByMetricName = new HashMap<>();

	/** The options of the metrics, by analysis group. */
	private final ListMap<String, ConfigOptionDescriptorBase> optionsByGroup = new ListMap<>();

	/** Constructor reading the metric descriptions; without a storage system there are none. */
	public CustomExternalMetricsConfiguration(@Nullable GlobalStorageSystem globalStorageSystem)
			throws ProjectConfigurationException {
		if (globalStorageSystem == null) {
			return;
		}
		try {
			for (MetricSchemaChangeEntry metric : globalStorageSystem
					.openGlobalIndex(ExternalMetricsDescriptionIndex.class).getAllMetrics()) {
				String name = metric.getMetricDirectoryEntry().getName();
				BooleanOptionDescriptor option = new BooleanOptionDescriptor(name,
						metric.getMetricDirectoryEntry().getDescription(),
						new ExternalToolCheckOptionDescriptor(valueByMetricName, name, EToolCheckOptionType.BOOLEAN));
				option.setValueAndDefaultValue(Boolean.toString(false));
				addOption(option);
				optionsByGroup.add(metric.getAnalysisGroup(), option);
			}
		} catch (StorageException e) {
			throw new ProjectConfigurationException("Could not read the external metric descriptions", e);
		}
	}

	/** The metrics are added to a project's metric schema by its metric update, not here. */
	@Override
	public void configureProject(ProjectCreationProxy proxy) {
		// nothing to configure
	}

	/** Registers the groups of the metrics when the custom metrics tool is selected. */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		if (!tools.contains(EAnalysisTool.CUSTOM_METRICS)) {
			return;
		}
		template.registerConfiguration(this);
		for (String group : optionsByGroup.getKeys()) {
			template.registerConfigurationItems(group, QUALITY_INDICATOR, optionsByGroup.getCollection(group));
		}
	}

	/**
	 * Checks the given metric descriptions before they are stored: a metric id may occur only once
	 * in them, and a metric that is stored already must keep its value type, since the values
	 * uploaded so far were recorded with that type.
	 */
	public static void validateCustomExternalMetrics(List<MetricSchemaChangeEntry> schemaEntries,
			ExternalMetricsDescriptionIndex externalMetricsDescriptionIndex) throws StorageException {
		Map<String, MetricSchemaChangeEntry> existingMetrics = new HashMap<>();
		for (MetricSchemaChangeEntry existing : externalMetricsDescriptionIndex.getAllMetrics()) {
			existingMetrics.put(existing.getMetricId(), existing);
		}

		Set<String> seenIds = new HashSet<>();
		for (MetricSchemaChangeEntry entry : schemaEntries) {
			String metricId = entry.getMetricId();
			if (!seenIds.add(metricId)) {
				throw new BadRequestException("The metric with ID " + metricId + " is given more than once.");
			}
			MetricSchemaChangeEntry existing = existingMetrics.get(metricId);
			if (existing != null && existing.getMetricDirectoryEntry().getValueType() != entry
					.getMetricDirectoryEntry().getValueType()) {
				throw new BadRequestException("The value type of the existing metric with ID " + metricId
						+ " can not be changed from " + existing.getMetricDirectoryEntry().getValueType() + " to "
						+ entry.getMetricDirectoryEntry().getValueType() + ".");
			}
		}
	}
}
