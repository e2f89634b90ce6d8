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

/** Helpers for projects. */
public class ProjectUtils {

	/** Returns the primary public IDs of the given projects, in the same order. */
	public static List<PublicProjectId> resolveToPrimaryPublicId(Collection<ProjectInfo> projects) {
		return projects.stream().map(ProjectInfo::getPrimaryPublicId).toList();
	}

	/** Returns the stored configuration of the given project. */
	public static ProjectConfiguration retrieveProjectConfig(IProjectId projectId, IndexLayer indexLayer)
			throws StorageException {
		return ProjectConfigurationUtils.getProjectConfiguration(projectId, indexLayer);
	}

	/** Returns the stored configuration of the given project. */
	public static ProjectConfiguration retrieveProjectConfig(ProjectInfo project, IndexLayer indexLayer)
			throws StorageException {
		return ProjectConfigurationUtils.getProjectConfiguration(project, indexLayer);
	}
}
