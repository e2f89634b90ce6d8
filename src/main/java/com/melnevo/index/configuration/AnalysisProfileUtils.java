package com.melnevo.index.configuration;

import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.core.migration.MigrationException;

import eu.galriro.check.framework.scanner.ELanguage;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.MetricDescriptor;
import org.solmerio.engine.index.configuration.model.QualityIndicatorTemplate;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utilities for {@link AnalysisProfile}s: reading the profile of a project, filling profiles from
 * and into {@link ConfigurationTemplate}s, and (de)serializing exported profiles.
 */
public class AnalysisProfileUtils {

	/** Suffix of the names of the default analysis profiles. */
	private static final String DEFAULT_PROFILE_SUFFIX = " (default)";

	/** Returns the languages that can be configured in analysis profiles, in display order. */
	public static List<ELanguage> getConfiguredLanguages() {
		return Arrays.asList(ELanguage.getUserVisibleLanguages());
	}

	/**
	 * Returns the languages of the analysis profile embedded in the project configuration stored in
	 * the given project meta index (empty if there is none).
	 */
	public static Set<ELanguage> getConfiguredLanguages(MetaIndex projectMetaIndex) throws StorageException {
		ProjectConfiguration configuration = projectMetaIndex.getValue(ProjectConfiguration.class);
		if (configuration == null || configuration.getEmbeddedProfile() == null) {
			return Collections.emptySet();
		}
		return EnumSet.copyOf(configuration.getEmbeddedProfile().getLanguages());
	}

	/** Returns the analysis profile embedded in the stored configuration of the given project. */
	public static AnalysisProfile getEmbeddedAnalysisProfile(ProjectStorageSystem projectStorageSystem)
			throws StorageException {
		ProjectConfiguration configuration = projectStorageSystem.openProjectIndex(MetaIndex.class, null)
				.getValue(ProjectConfiguration.class);
		if (configuration == null || configuration.getEmbeddedProfile() == null) {
			throw new StorageException("No analysis profile stored for the project.");
		}
		return configuration.getEmbeddedProfile();
	}

	/** Returns the analysis profile embedded in the stored configuration of the given project. */
	public static AnalysisProfile getEmbeddedAnalysisProfile(IndexLayer indexLayer, ProjectInfo project)
			throws StorageException {
		return getEmbeddedAnalysisProfile(indexLayer.openProjectStorageSystem(project));
	}

	/**
	 * Replaces the analysis profile embedded in the project's stored configuration by the current
	 * version of the named profile it references, and returns the (updated) embedded profile.
	 */
	public static AnalysisProfile updateAnalysisProfile(AnalysisProfileIndex analysisProfileIndex,
			ProjectStorageSystem projectStorageSystem) throws StorageException {
		MetaIndex metaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		ProjectConfiguration configuration = metaIndex.getValue(ProjectConfiguration.class);
		if (configuration == null) {
			throw new StorageException("No project configuration stored for the project.");
		}
		String profileName = configuration.getAnalysisProfileName();
		if (!StringUtils.isEmpty(profileName)) {
			AnalysisProfile profile = analysisProfileIndex.getProfile(profileName);
			if (profile == null) {
				throw new StorageException("Analysis profile " + profileName + " of the project does not exist.");
			}
			configuration.setEmbeddedProfile(profile);
			metaIndex.setValue(configuration, ProjectConfiguration.class);
		}
		if (configuration.getEmbeddedProfile() == null) {
			throw new StorageException("No analysis profile stored for the project.");
		}
		return configuration.getEmbeddedProfile();
	}

	/** Returns the configuration template for the languages and tools of the given profile. */
	public static ConfigurationTemplate getTemplateForProfile(AnalysisProfile analysisProfile,
			GlobalStorageSystem globalStorageSystem) throws ProjectConfigurationException {
		return ConfigRegistry.getInstance().createConfigurationTemplate(analysisProfile.getLanguages(),
				analysisProfile.getTools(), globalStorageSystem);
	}

	/**
	 * Sets the values of the template's items to those chosen in the given profile: the global
	 * options, the quality indicator options and the options of the analysis groups. Values for
	 * items the template does not know are ignored.
	 */
	public static void initDefaultsFromProfile(ConfigurationTemplate template, AnalysisProfile analysisProfile,
			GlobalStorageSystem globalStorageSystem) throws ProjectConfigurationException {
		for (String optionName : analysisProfile.getOptionNames()) {
			ConfigOptionDescriptorBase option = template.getGlobalOption(optionName);
			if (option != null) {
				option.setValue(analysisProfile.getOptionValue(optionName));
			}
		}
		for (QualityIndicator indicator : analysisProfile.getQualityIndicators()) {
			for (String optionName : indicator.getOptionNames()) {
				ConfigOptionDescriptorBase option = template.getQualityIndicatorOption(optionName);
				if (option != null) {
					option.setValue(indicator.getOptionValue(optionName));
				}
			}
			for (AnalysisGroup group : indicator.getGroups()) {
				AnalysisGroupDescriptor groupDescriptor = template.getAnalysisGroup(group.getName());
				if (groupDescriptor == null) {
					continue;
				}
				for (String optionName : group.getOptionNames()) {
					ConfigurationItemBase item = groupDescriptor.getConfigurationItem(optionName);
					if (item != null) {
						item.setValue(group.getOptionValue(optionName));
					}
				}
			}
		}
	}

	/**
	 * Adds to the profile a quality indicator for each quality indicator of the template, holding
	 * the template's analysis groups with the current values of all their items.
	 */
	public static void createQualityIndicators(AnalysisProfile analysisProfile, ConfigurationTemplate template) {
		for (QualityIndicatorTemplate indicatorTemplate : template.getQualityIndicators()) {
			QualityIndicator indicator = new QualityIndicator(indicatorTemplate.getName());
			for (ConfigOptionDescriptorBase option : indicatorTemplate.getVisibleOptions()) {
				String value = option.retrieveValueAsString();
				if (template.getQualityIndicatorOption(option.getName()) != null && value != null) {
					indicator.setOptionValue(option.getName(), value);
				}
			}
			for (String groupName : indicatorTemplate.getGroupNames()) {
				AnalysisGroupDescriptor groupDescriptor = template.getAnalysisGroup(groupName);
				if (groupDescriptor != null) {
					indicator.addGroup(createAnalysisGroup(groupDescriptor));
				}
			}
			analysisProfile.addQualityIndicator(indicator);
		}
	}

	/** Creates an analysis group holding the current values of the items of the given group. */
	private static AnalysisGroup createAnalysisGroup(AnalysisGroupDescriptor groupDescriptor) {
		AnalysisGroup group = new AnalysisGroup(groupDescriptor.getName());
		for (ConfigurationItemBase item : groupDescriptor.getConfigurationItems()) {
			String value = getValueAsString(item);
			if (value != null) {
				group.setOptionValue(item.getName(), value);
			}
		}
		return group;
	}

	/** Returns the current value of the given item as it is stored in a profile. */
	private static @Nullable String getValueAsString(ConfigurationItemBase item) {
		if (item instanceof FindingDescriptor finding) {
			return finding.getEnablement().name();
		}
		if (item instanceof MetricDescriptor metric) {
			return Boolean.toString(metric.isMetricEnabled());
		}
		if (item instanceof ConfigOptionDescriptorBase option) {
			return option.retrieveValueAsString();
		}
		return null;
	}

	/** Sets the current values of the template's global options in the profile. */
	public static void createGlobalOptions(AnalysisProfile analysisProfile, ConfigurationTemplate template) {
		for (ConfigOptionDescriptorBase option : template.getGlobalOptions()) {
			String value = option.retrieveValueAsString();
			if (value != null) {
				analysisProfile.setOptionValue(option.getName(), value);
			}
		}
	}

	/** Returns the analysis group of the given name in any quality indicator of the profile, or null. */
	public static @Nullable AnalysisGroup getAnalysisGroup(AnalysisProfile analysisProfile, String groupName) {
		for (QualityIndicator indicator : analysisProfile.getQualityIndicators()) {
			for (AnalysisGroup group : indicator.getGroups()) {
				if (group.getName().equals(groupName)) {
					return group;
				}
			}
		}
		return null;
	}

	/** Reads an exported analysis profile (see {@link EAnalysisProfileVersion}). */
	public static AnalysisProfile deserializeAnalysisProfile(String json) throws MigrationException {
		return deserializeAnalysisProfile(json.getBytes(StandardCharsets.UTF_8));
	}

	/** Reads an exported analysis profile, migrating it to the current version. */
	public static AnalysisProfile deserializeAnalysisProfile(byte[] data) throws MigrationException {
		return MelnevoVersionContainer.fromJson(data, AnalysisProfile.class, EAnalysisProfileVersion.CURRENT_VERSION,
				"analysis profile");
	}

	/**
	 * Creates a default analysis profile for each configurable language that has none yet. The
	 * default profile of a language holds all quality indicators and analysis groups of the
	 * language's configuration template with their default values.
	 */
	public static void createDefaultAnalysisProfiles(GlobalStorageSystem globalStorageSystem)
			throws StorageException, MigrationException {
		AnalysisProfileIndex analysisProfileIndex = globalStorageSystem.openGlobalIndex(AnalysisProfileIndex.class);
		for (ELanguage language : getConfiguredLanguages()) {
			String profileName = language.getReadableName() + DEFAULT_PROFILE_SUFFIX;
			if (analysisProfileIndex.getProfile(profileName) != null) {
				continue;
			}
			AnalysisProfile profile = new AnalysisProfile(profileName,
					"Default analysis profile for " + language.getReadableName(), EnumSet.of(language),
					EnumSet.of(EAnalysisTool.MELNEVO));
			try {
				ConfigurationTemplate template = getTemplateForProfile(profile, globalStorageSystem);
				createQualityIndicators(profile, template);
				createGlobalOptions(profile, template);
			} catch (ProjectConfigurationException e) {
				throw new StorageException("Could not create default analysis profile " + profileName + ": "
						+ e.getMessage(), e);
			}
			analysisProfileIndex.setProfile(profile);
		}
	}
}
