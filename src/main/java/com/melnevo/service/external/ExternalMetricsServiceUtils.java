/*
 * Helpers used before external metric descriptions are stored. One rejects entries whose
 * identifiers fail their own validation. The other logs a warning for each incoming metric ID that
 * already names a metric partition in a metric schema. To find those IDs it builds a temporary
 * analysis profile over every language and the always-available tools, creates a project for it
 * and reads the metric sources of its metric schema index. Configuration, trigger and I/O failures
 * become InternalServerErrorException, while StorageException propagates.
 */
package com.melnevo.service.external;

import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.service.metrics.schema.GlobalMetricSchemaService;

import eu.galriro.check.framework.scanner.ELanguage;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.InternalServerErrorException;

import java.io.IOException;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.resource.metrics.IndexMetricSource;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.shared.data.MetricSchemaChangeEntry;
import org.solmerio.lib.commons.collections.CollectionUtils;

public class ExternalMetricsServiceUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Finds all existing metric schema entries with the given id and outputs a warning for each.
	 */
	public static void warnIfMetricSchemaEntryIdAlreadyInUse(
			List<MetricSchemaChangeEntry> schemaEntries,
			GlobalStorageSystem globalStorageSystem
	) throws StorageException, BadRequestException {
		// Only logs; a reused ID does not throw here, so the caller goes on to store the entries.
		for (String metricId : findExistingMetricSchemaEntriesWithGivenIds(
				schemaEntries,
				globalStorageSystem
		)) {
			LOGGER.warn("The given metric ID '" + metricId + "' is already in use. " +
					"Metric IDs can only be used once.");
		}
	}

	/**
	 * Validates the schema entries to contain valid identifiers, throwing a {@link BadRequestException} for the
	 * first error found.
	 */
	public static void validateIdentifiersInMetricSchemaEntries(List<MetricSchemaChangeEntry> schemaEntries) {
		// An empty list passes. The loop stops at the first entry whose validateIdentifiers
		// returns a message, so errors in later entries are not reported.
		for (MetricSchemaChangeEntry entry : schemaEntries) {
			Optional<String> errorMessage = entry.validateIdentifiers();
			if (errorMessage.isPresent()) {
				throw new BadRequestException("Invalid external metric entry. " + errorMessage.get());
			}
		}
	}

	/**
	 * Finds all already existing metric ids which are used for incoming metric entries.
	 */
	private static Set<String> findExistingMetricSchemaEntriesWithGivenIds(List<MetricSchemaChangeEntry> schemaEntries,
																		   GlobalStorageSystem globalStorageSystem)
			throws StorageException {
		// Held in a set, so an ID repeated in the input still gives at most one warning.
		Set<String> newMetricIds = new HashSet<>(
				CollectionUtils.map(
						schemaEntries,
						MetricSchemaChangeEntry::getMetricId
				)
		);

		try {
			// The profile and template are built for all languages and the always-available tools,
			// not for one project's configuration.
			Set<EAnalysisTool> externalTools = EAnalysisTool.getAlwaysAvailableTools();
			EnumSet<ELanguage> allLanguages = EnumSet.allOf(ELanguage.class);
			AnalysisProfile analysisProfile = new AnalysisProfile("dummy", allLanguages, externalTools);
			ConfigurationTemplate configurationTemplate = ConfigRegistry.getInstance().createConfigurationTemplate(
					allLanguages,
					externalTools,
					globalStorageSystem);

			// create partition to get all existing metric sources. Since their entries have the generated metric id,
			// we get all relevant ids to warn the user
			AnalysisProfileUtils.createQualityIndicators(analysisProfile, configurationTemplate);
			AnalysisProfileUtils.createGlobalOptions(analysisProfile, configurationTemplate);
			ProjectStorageSystem projectPartition = GlobalMetricSchemaService.createDummyProject(
					analysisProfile,
					globalStorageSystem
			);
			MetricSchemaIndex metricSchemaIndex = projectPartition.openProjectIndex(
					MetricSchemaIndex.class,
					"metric-schema",
					HistoryAccessOption.readHeadUnbranched()
			);
			// Example: incoming IDs p and q, checked against sources with partitions q and r plus
			// one source that is not an IndexMetricSource, return only q.
			return metricSchemaIndex.getMetricSources().stream()
					.filter(s -> s instanceof IndexMetricSource)
					.map(s -> ((IndexMetricSource) s).getMetricPartition())
					.filter(newMetricIds::contains)
					.collect(Collectors.toSet());
		} catch (ProjectConfigurationException | TriggerCompilationException | IOException e) {
			// Maps checked failures while building the profile or project to HTTP 500 and keeps
			// the original exception as the cause.
			throw new InternalServerErrorException(
					"Internal error when checking if the given metric id is already in use: " + e.getMessage(),
					e
			);
		}
	}
}
