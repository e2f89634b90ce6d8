/*
 * Reads the list of languages for a project from the embedded analysis profile in its stored
 * configuration. When the configuration has no embedded profile, it returns an empty list instead.
 */
package com.melnevo.service.project;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Helper class for {@link ProjectLanguagesService}/{@link IProjectLanguagesServiceApi}
 */
public class ProjectLanguagesServiceUtils {

	/** @see IProjectLanguagesServiceApi#getLanguages(PublicProjectId) */
	public static List<ELanguage> getProjectLanguages(IndexLayer indexLayer, PublicProjectId projectId)
			throws StorageException {
		ProjectConfiguration configuration = ProjectConfigurationUtils.getProjectConfiguration(projectId, indexLayer);
		AnalysisProfile profile = configuration.getEmbeddedProfile();
		if (profile != null) {
			// The languages are copied into a new ArrayList, so changes to the returned list do
			// not reach the profile.
			return new ArrayList<>(profile.getLanguages());
		}
		// Callers never receive null. A project without an embedded profile reports no languages,
		// so ProjectFileExtensionsService falls back to the connector mappings alone.
		return CollectionUtils.emptyList();
	}
}
