package org.solmerio.engine.index.util;

import java.util.Collection;
import java.util.List;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/** Helpers for projects. */
public class ProjectUtils {

	/** Returns the primary public IDs of the given projects, in the same order. */
	public static List<PublicProjectId> resolveToPrimaryPublicId(Collection<ProjectInfo> projects) {
		return projects.stream().map(ProjectInfo::getPrimaryPublicId).toList();
	}

	/**
	 * Returns the stored configuration of the given project as it was given: a configuration that names its analysis
	 * profile comes without the copy of the profile that is embedded when the project is created.
	 */
	public static ProjectConfiguration retrieveProjectConfig(IProjectId projectId, IndexLayer indexLayer)
			throws StorageException {
		return withoutCopyOfNamedProfile(ProjectConfigurationUtils.getProjectConfiguration(projectId, indexLayer));
	}

	/** Returns the stored configuration of the given project, see {@link #retrieveProjectConfig(IProjectId, IndexLayer)}. */
	public static ProjectConfiguration retrieveProjectConfig(ProjectInfo project, IndexLayer indexLayer)
			throws StorageException {
		return withoutCopyOfNamedProfile(ProjectConfigurationUtils.getProjectConfiguration(project, indexLayer));
	}

	/** Removes the embedded profile from a configuration that names its profile. */
	private static ProjectConfiguration withoutCopyOfNamedProfile(ProjectConfiguration configuration) {
		if (configuration != null && !StringUtils.isEmpty(configuration.getAnalysisProfileName())) {
			configuration.setEmbeddedProfile(null);
		}
		return configuration;
	}
}
