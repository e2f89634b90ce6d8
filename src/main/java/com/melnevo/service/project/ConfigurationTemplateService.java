package com.melnevo.service.project;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.configuration.EAnalysisProfileVersion;

import eu.galriro.check.framework.scanner.ELanguage;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.findings.FindingsDescriptionOverrideCache;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Returns the configuration template in order to allow the UI to generate a guided configuration UI.
 */
@Path("api/configuration-template")
public class ConfigurationTemplateService extends ApiBase {

	/**
	 * Returns the configuration template in order to allow the UI to generate a guided configuration UI. Optional
	 * parameters can be given to influence which values should be contained in the template. For example, by handing in
	 * an analysis profile, default values in the template will be changed to match the defaults in the profile.
	 */
	@GET
	@RequiresNoPermission(description = "No specific permissions required to retrieve a configuration template.")
	@Operation(summary = "Get configuration template", description = "Retrieves the configuration template for given languages.", responses = {
			@ApiResponse(

					responseCode = "404", description = "Could not find the requested analysis profile.") })
	public ConfigurationTemplate getConfigurationTemplate(
			@Parameter(description = "Languages to retrieve the configuration template for", required = true) @QueryParam("language") Set<ELanguage> languages,
			@Parameter(description = "Tools to retrieve the configuration template for") @QueryParam("tool") Set<EAnalysisTool> tools,
			@Parameter(description = "Analysis profile to obtain the default values for the configuration template from") @QueryParam("profile") String analysisProfileName) {
		// Checked failures while building the template all become a 500. A missing profile instead
		// surfaces as 404 from getAnalysisProfile, since NotFoundException is unchecked and not
		// caught here.
		try {
			GlobalStorageSystem globalStorageSystem = getGlobalStorageSystem();

			ConfigurationTemplate template = ConfigRegistry.getInstance().createConfigurationTemplate(languages, tools,
					globalStorageSystem);

			// Finding descriptions are adjusted from the cache kept under the "__global__"
			// provider key. This happens before any profile defaults are applied.
			SynchronizedCacheAccess<FindingsDescriptionOverrideCache> cacheAccess = getIndexLayer()
					.getStorageCacheProvider().getCacheProvider("__global__").getCacheAccess(
							FindingsDescriptionOverrideCache.class);
			template.adjustFindingDescriptionsWithOverrideCache(cacheAccess);

			// Without a profile name, null or empty, the template keeps the defaults created by
			// the registry.
			if (!StringUtils.isEmpty(analysisProfileName)) {
				AnalysisProfile analysisProfile = getAnalysisProfile(analysisProfileName);

				// ABAP profiles with Code Inspector and more than one "Code Clones" group are migrated first
				if (analysisProfile.getLanguages().contains(ELanguage.ABAP)
						&& analysisProfile.getTools().contains(EAnalysisTool.CODE_INSPECTOR)
						&& getAnalysisGroupsWithName(analysisProfile, "Code Clones").size() > 1) {
					// The profile is round-tripped through JSON, producing a new object. Nothing
					// is written back to the analysis profile index.
					analysisProfile = reapplyAnalysisProfileVersion111Migration(analysisProfile);
				}

				// This runs after the optional migration, so defaults come from the adjusted
				// profile.
				AnalysisProfileUtils.initDefaultsFromProfile(template, analysisProfile, globalStorageSystem);
			}

			return template;
		} catch (ProjectConfigurationException | StorageException | IOException | MigrationException e) {

			throw new InternalServerErrorException(e);
		}
	}

	/**
	 * Gets all {@link AnalysisGroup}s that match {@link AnalysisGroup#getName()} with the given
	 * analysisGroupName
	 */
	private static List<AnalysisGroup> getAnalysisGroupsWithName(AnalysisProfile analysisProfile,
			String analysisGroupName) {
		// Groups are collected across all quality indicators, so the same name under two
		// indicators yields two entries. That is what the size check above counts. Names are
		// compared exactly, including case.
		List<AnalysisGroup> result = new ArrayList<>();
		for (QualityIndicator qualityIndicator : analysisProfile.getQualityIndicators()) {
			for (AnalysisGroup analysisGroup : qualityIndicator.getGroups()) {
				if (analysisGroupName.equals(analysisGroup.getName())) {
					result.add(analysisGroup);
				}
			}
		}
		return result;
	}

	/** Re-applies the migration to analysis profile version 111 to the given profile. */
	private AnalysisProfile reapplyAnalysisProfileVersion111Migration(AnalysisProfile analysisProfile)
			throws IOException, MigrationException {
		// The profile is serialized at the current version before the version-111 step is applied
		// to the JSON.
		String json = MelnevoVersionContainer.toJson(analysisProfile, EAnalysisProfileVersion.CURRENT_VERSION);
		json = EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_111.migrate(json);
		return AnalysisProfileUtils.deserializeAnalysisProfile(json);
	}

	/** Get the analysis profile with the given name from the analysis profile index. */
	private AnalysisProfile getAnalysisProfile(String analysisProfileName) throws StorageException {
		AnalysisProfile analysisProfile = openGlobalIndex(AnalysisProfileIndex.class).getValue(analysisProfileName);
		// An unknown name becomes a 404 rather than a template without profile defaults.
		if (analysisProfile == null) {
			throw new NotFoundException("No such analysis profile: " + analysisProfileName);
		}
		return analysisProfile;
	}

}
