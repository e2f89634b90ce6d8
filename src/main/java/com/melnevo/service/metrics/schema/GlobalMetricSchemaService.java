/*
 * Returns, for each requested path, one metric directory schema merged over all stored analysis
 * profiles, in the order of the paths. Each profile is first trimmed to the groups and options
 * that the always-available tools support. A throwaway project is then built from the trimmed
 * profile, and the path's retrieval strategy on that project supplies a schema. Schemas for path i
 * are collected in the i-th composed schema and merged at the end. A profile that throws while it
 * is trimmed, built or queried is logged and skipped, so the merge covers only the profiles that
 * got through.
 */
package com.melnevo.service.metrics.schema;

import com.melnevo.index.configuration.ProjectValidationUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Service to get the global metric schema directory.
 */
@Path("api/metric-schema")
public class GlobalMetricSchemaService extends ApiBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * No permission check applies. Profiles are loaded from the global index, and the merge is
	 * delegated.
	 */
	@GET
	@RequiresNoPermission(description = "Global metric directory schema is available to each authenticated user.")
	@Operation(summary = "Get global metric schema", description = "Retrieves all available metric schemas in the same order as the provided paths.", tags = {
			"Metrics" })
	public List<MetricDirectorySchema> getMetricDirectorySchemas(
			@Parameter(description = "List of uniform paths to retrieve metric directory schemas for") @DefaultValue("") @QueryParam("uniform-path") List<UniformPath> uniformPaths)
			throws StorageException {

		List<AnalysisProfile> allAnalysisProfiles = getAllAnalysisProfiles(
				openGlobalIndex(AnalysisProfileIndex.class));
		return getMergedMetricDirectorySchemas(allAnalysisProfiles, uniformPaths);
	}

	/**
	 * Merges the metric directory schemas of all analysis profiles, returning one merged schema per given path in the
	 * same order as the paths.
	 */
	private List<MetricDirectorySchema> getMergedMetricDirectorySchemas(List<AnalysisProfile> allAnalysisProfiles,
			List<UniformPath> uniformPaths) {

		// Index i of this list collects the schemas for uniformPaths.get(i), which keeps the
		// output aligned with the input. An empty path list yields an empty result.
		List<ComposedMetricDirectorySchema> composedMetricDirectorySchemas = CollectionUtils.repeat(
				i -> new ComposedMetricDirectorySchema(), uniformPaths.size());
		GlobalStorageSystem globalStorageSystem = getGlobalStorageSystem();

		for (AnalysisProfile analysisProfile : allAnalysisProfiles) {
			try {
				// Trimming uses a global storage system opened fresh from the index layer. The
				// dummy project below uses the one held by this service.
				AnalysisProfile reducedProfile = getReducedAnalysisProfile(analysisProfile,
						serviceInfo.getIndexLayer().openGlobalStorageSystem());
				ProjectStorageSystem dummyProject = createDummyProject(reducedProfile, globalStorageSystem);
				for (int i = 0; i < uniformPaths.size(); i++) {
					// The path goes through its string form and the compatibility conversion
					// before a strategy is chosen for it.
					UniformPath uniformPath = UniformPathCompatibilityUtil.convert(uniformPaths.get(i).toString());
					// Each profile that succeeds adds one schema to every path's composer. With 3
					// profiles of which 1 fails, and 2 paths, each composer merges 2 schemas. If
					// an exception happens partway through this loop, the earlier paths keep that
					// profile's schema and the later ones do not get it.
					composedMetricDirectorySchemas.get(i).add(
							MetricRetrievalStrategyFactory.getStrategy(uniformPath,
											dummyProject, getGlobalStorageSystem(), getUser())
									.getMetricDirectorySchema());
				}
			} catch (StorageException | TriggerCompilationException | ProjectConfigurationException | IOException e) {
				LOGGER.error("Error when creating dummy project for profile " + analysisProfile.getName(), e);
			}
		}
		// Merging keeps the list order, so result i belongs to path i.
		return CollectionUtils.map(composedMetricDirectorySchemas, ComposedMetricDirectorySchema::getMergedResult);
	}

	/**
	 * Reduces the analysis profile by removing all groups and configuration items that are not available with the
	 * always available tools.
	 */
	private static AnalysisProfile getReducedAnalysisProfile(AnalysisProfile analysisProfile,
			GlobalStorageSystem storageSystem) throws ProjectConfigurationException, StorageException {
		// The same always-available tool set drives both the reduced template and the new profile,
		// so groups and options are checked against what those tools offer.
		Set<EAnalysisTool> externalTools = EAnalysisTool.getAlwaysAvailableTools();
		ConfigurationTemplate reducedTemplate = ConfigRegistry.getInstance().createConfigurationTemplate(
				analysisProfile.getLanguages(), externalTools, storageSystem);

		// The new profile keeps only the name and languages of the original. Its tools are
		// replaced by the always-available set.
		AnalysisProfile reducedProfile = new AnalysisProfile(analysisProfile.getName(),
				analysisProfile.getLanguages(), externalTools);

		// Each quality indicator is added to the reduced profile first. Its groups that are
		// unknown to the reduced template are then collected and removed once the scan of its
		// groups is done.
		for (QualityIndicator qualityIndicator : analysisProfile.getQualityIndicators()) {
			reducedProfile.addQualityIndicator(qualityIndicator);
			List<AnalysisGroup> analysisGroupsToRemove = new ArrayList<>();
			for (AnalysisGroup analysisGroup : qualityIndicator.getGroups()) {
				reduceAnalysisGroup(reducedTemplate, analysisGroupsToRemove, analysisGroup);
			}

			for (AnalysisGroup analysisGroup : analysisGroupsToRemove) {
				qualityIndicator.removeGroup(analysisGroup);
			}
		}
		return reducedProfile;
	}

	/**
	 * A group that the reduced template does not know is queued for removal by the caller. For a
	 * known group, every option with no matching configuration item in its descriptor is dropped
	 * from the group directly.
	 */
	private static void reduceAnalysisGroup(ConfigurationTemplate reducedTemplate,
			List<AnalysisGroup> analysisGroupsToRemove, AnalysisGroup analysisGroup) {
		AnalysisGroupDescriptor analysisGroupDescriptor = reducedTemplate.getAnalysisGroup(analysisGroup.getName());
		if (analysisGroupDescriptor == null) {
			// We cannot remove the group while iterating through them, so we
			// delay the deletion and do it after we finished iterating through the
			// groups
			analysisGroupsToRemove.add(analysisGroup);
		} else {
			// Unknown option names are gathered first and then removed in a single call after the
			// scan.
			Set<String> optionsToRemove = new HashSet<>();
			for (String option : analysisGroup.getOptionNames()) {
				if (analysisGroupDescriptor.getConfigurationItem(option) == null) {
					optionsToRemove.add(option);
				}
			}

			analysisGroup.removeOptions(optionsToRemove);
		}
	}

	/**
	 * Creates a dummy project for the given analysis profile.
	 */
	public static ProjectStorageSystem createDummyProject(AnalysisProfile analysisProfile,
			GlobalStorageSystem globalStorageSystem)
			throws StorageException, TriggerCompilationException, ProjectConfigurationException, IOException {
		// Builds a full dummy index layer for the profile and returns only the project partition
		// that the schema lookups need.
		IndexLayer dummyIndexLayer = ProjectValidationUtils.createDummyProject(analysisProfile, Optional.empty(),
				globalStorageSystem);
		return ProjectValidationUtils.getDummyProjectPartition(dummyIndexLayer);
	}

	/**
	 * Returns a list of all analysis profiles.
	 */
	public static List<AnalysisProfile> getAllAnalysisProfiles(AnalysisProfileIndex analysisProfileIndex)
			throws StorageException {
		// Keeps the second element of each stored entry, which are the profile objects.
		return analysisProfileIndex.getAllEntries().extractSecondList();
	}

}
