/*
 * Validates project configurations and reads stored per-project configuration state.
 * checkProjectNameAndIds checks each public ID against a fixed character set and reserved names,
 * then requires a name and a resolvable parent if one is given, and finally checks storage for ID
 * clashes. determineAnalysisProfile requires exactly one of an embedded or a named profile and
 * looks up the named one in the profile index. The getProjectConfiguration overloads go from a
 * project or ID to its storage system, then to its meta index, where the configuration is read.
 * The trigger and branching loaders read previously stored state from that same project storage.
 */
package org.solmerio.engine.index.configuration.project;

import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectBranchingConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.TriggerIndex;
import org.solmerio.engine.index.core.trigger.AnalysisTrigger;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.core.trigger.TriggerCompiler;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

public class ProjectConfigurationUtils {

	/**
	 * Spliced into bracket character classes by both patterns below, so they always agree; the
	 * leading hyphen is literal there, and the rest are ranges.
	 */
	private static final String PROJECT_ID_ALLOWED_CHARACTERS = "-_.a-zA-Z0-9";

	/**
	 * The lookaheads reject only the exact IDs "aliases" and "ids"; "aliases2" still passes, since
	 * "aliases$" fails at the '2'. The "+" rejects the empty string.
	 */
	public static final Pattern PROJECT_ID_REGEX =
			Pattern.compile("^(?!aliases$)(?!ids$)[" + PROJECT_ID_ALLOWED_CHARACTERS + "]+$");

	/**
	 * Finds each run of disallowed characters and any occurrence of "aliases" or "ids", even
	 * inside longer words; in "my ids!" it matches " ", "ids" and "!".
	 */
	public static final Pattern PROJECT_ID_FORBIDDEN_CHARACTERS_REGEX =
			Pattern.compile("[^" + PROJECT_ID_ALLOWED_CHARACTERS + "]+|aliases|ids");

	/**
	 * With no argument, log4j names the logger after the calling class.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Check project configuration. */
	public static void checkProjectNameAndIds(IndexLayer indexLayer, ProjectConfiguration projectConfiguration)
			throws ProjectConfigurationException, StorageException {
		List<PublicProjectId> publicIds = projectConfiguration.getPublicIds();
		// A null list and an empty list are rejected alike, before any per-ID check.
		if (CollectionUtils.isNullOrEmpty(publicIds)) {
			throw new ProjectConfigurationException("Missing project IDs!");
		}
		for (PublicProjectId publicId : publicIds) {
			// "__global__" uses only allowed characters, so PROJECT_ID_REGEX alone would accept
			// it; this explicit check is what rejects it.
			if ("__global__".equals(publicId.toString())) {
				throw new ProjectConfigurationException(
						"__global__ is a reserved identifier and cannot be used as project ID.");
			}
			// The first invalid ID throws, so later IDs in the list are not reported.
			if (!isValidId(publicId)) {
				throw new ProjectConfigurationException(
						"Invalid project ID \"" + publicId + "\"! May only contain alphanumeric characters," +
								" underscore, hyphen and dot.");
			}
		}
		// The name is checked only after the IDs, so ID errors take precedence in the message the
		// caller sees.
		if (StringUtils.isEmpty(projectConfiguration.getName())) {
			throw new ProjectConfigurationException("Missing project name!");
		}
		IProjectId parentProjectId = projectConfiguration.getParentProjectId();
		// A parent is optional; only when one is set must it resolve to an existing project.
		if (parentProjectId != null && indexLayer.resolveProject(parentProjectId) == null) {
			throw new ProjectConfigurationException("Parent project " + parentProjectId + " not found!");
		}
		// The storage scans run last, after the cheap in-memory checks have passed.
		checkDuplicateId(indexLayer, projectConfiguration);
	}

	/** The storage should not contain any other project using the same ID. */
	private static void checkDuplicateId(IndexLayer indexLayer, ProjectConfiguration projectConfiguration)
			throws StorageException, ProjectConfigurationException {
		ProjectIndex projectIndex = indexLayer.openProjectIndex();
		// The internal ID is looked up directly, without mapping public IDs, so only an exact
		// internal clash triggers here.
		if (projectIndex.getProjectWithoutPublicIdResolution(projectConfiguration.getInternalId()).isPresent()) {
			throw new ProjectConfigurationException(
					"Project with ID " + projectConfiguration.getInternalId() + " already exists!");
		}
		// Every existing project is compared, and the first one that shares any public ID throws.
		// The message lists all IDs shared with that project; for new IDs [a, b] against existing
		// [b, c], it names "b".
		for (ProjectInfo projectInfo : projectIndex.getAllProjectInfos()) {
			if (!CollectionUtils.intersectionSet(projectConfiguration.getPublicIds(), projectInfo.getPublicIds())
					.isEmpty()) {
				throw new ProjectConfigurationException("The following IDs are already in use by project " +
						projectInfo.getPrimaryPublicId() + ": " + StringUtils
						.concat(CollectionUtils.intersectionSet(projectConfiguration.getPublicIds(),
										projectInfo.getPublicIds()),
								", "));
			}
		}
	}

	public static boolean isValidId(PublicProjectId publicId) {
		// matches() requires the whole string to match, and the ID is checked in its toString
		// form.
		return ProjectConfigurationUtils.PROJECT_ID_REGEX.matcher(publicId.toString())
				.matches();
	}

	/**
	 * Returns either the referenced analysis profile if named in the project configuration or the embedded analysis
	 * profile inside the configuration.
	 */
	public static AnalysisProfile determineAnalysisProfile(IndexLayer indexLayer,
			ProjectConfiguration projectConfiguration) throws ProjectConfigurationException, StorageException {
		AnalysisProfile embeddedProfile = projectConfiguration.getEmbeddedProfile();
		String profileName = projectConfiguration.getAnalysisProfileName();
		// Together with the next check, this enforces exactly one source: both set fails here, and
		// neither set fails below.
		if (!StringUtils.isEmpty(profileName) && embeddedProfile != null) {
			throw new ProjectConfigurationException(
					"Project configuration has both embedded profile and referenced profile!");
		}
		if (StringUtils.isEmpty(profileName) && embeddedProfile == null) {
			throw new ProjectConfigurationException("Analysis profile not provided!");
		}
		AnalysisProfile profile = embeddedProfile;
		// An embedded profile wins when present; otherwise the non-empty name is resolved, and a
		// name unknown to the index is an error, not a null result.
		if (profile == null) {
			AnalysisProfileIndex profileIndex = indexLayer.openAnalysisProfileIndex();
			profile = profileIndex.getProfile(profileName);
			if (profile == null) {
				throw new ProjectConfigurationException("No analysis profile found with name " + profileName + "!");
			}
		}
		return profile;
	}

	/** Returns the analysis profile name for the given project. */
	public static String getAnalysisProfileNameForProject(IProjectId projectId,
			IndexLayer indexLayer) throws StorageException {
		ProjectConfiguration projectConfiguration = getProjectConfiguration(projectId, indexLayer);
		// Only the referenced name is returned; a configuration with an embedded profile passes
		// determineAnalysisProfile only with an empty name, so callers may get an empty value.
		return projectConfiguration.getAnalysisProfileName();
	}

	/** Returns the configuration of a project. */
	public static ProjectConfiguration getProjectConfiguration(ProjectInfo project,
			IndexLayer indexLayer) throws StorageException {
		// Both lookups by project keep the embedded profile by passing false.
		return getProjectConfiguration(indexLayer.openProjectStorageSystem(project), false);
	}

	/** Returns the configuration of a project. */
	public static ProjectConfiguration getProjectConfiguration(IProjectId projectId,
			IndexLayer indexLayer) throws StorageException {
		return getProjectConfiguration(indexLayer.openProjectStorageSystem(projectId), false);
	}

	/**
	 * Retrieves the configuration of a project.
	 *
	 * @param removeEmbeddedProfile
	 * 		If <code>true</code>, the embedded analysis profile will be removed from the configuration.
	 */
	public static ProjectConfiguration getProjectConfiguration(ProjectStorageSystem projectStorageSystem,
			boolean removeEmbeddedProfile) throws StorageException {
		// The configuration is stored in the project's meta index, keyed by its class.
		MetaIndex projectMetaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		return getProjectConfiguration(projectMetaIndex, removeEmbeddedProfile);
	}

	/**
	 * Retrieves the configuration of a project.
	 *
	 * @param removeEmbeddedProfile
	 * 		If <code>true</code>, the embedded analysis profile will be removed from the configuration.
	 */
	public static ProjectConfiguration getProjectConfiguration(MetaIndex projectMetaIndex,
			boolean removeEmbeddedProfile) throws StorageException {
		ProjectConfiguration projectConfiguration =
				projectMetaIndex.getValue(ProjectConfiguration.class);
		if (removeEmbeddedProfile) {
			projectConfiguration.setEmbeddedProfile(null);
		}
		return projectConfiguration;
	}

	/**
	 * Loads the previously applied analysis triggers for the given project
	 */
	public static @Nullable List<AnalysisTrigger> loadPreviousTriggers(GlobalStorageSystem globalStorageSystem,
			ProjectStorageSystem projectStorageSystem) throws StorageException {
		TriggerIndex triggerIndex = projectStorageSystem.openProjectIndex(TriggerIndex.class, null);
		try {
			// Stored triggers are recompiled against both the project and the global schema, so a
			// schema change since they were stored can make compilation fail.
			return new TriggerCompiler(projectStorageSystem.getSchema(), globalStorageSystem.getSchema())
					.compile(triggerIndex.getAllTriggers());
		} catch (TriggerCompilationException e) {
			// not critical; the caller continues without the previous triggers
			LOGGER.error("Could not re-compile previous triggers, continuing without them", e);
			// Null signals that compilation failed, so callers must tell it apart from an empty
			// trigger list.
			return null;
		}
	}

	/**
	 * Loads the previously applied branching configuration for the given project.
	 */
	public static ProjectBranchingConfiguration loadPreviousBranchingConfiguration(
			ProjectStorageSystem projectStorageSystem) throws StorageException {
		// Read from the same meta index as the project configuration, keyed by the branching
		// configuration's class.
		MetaIndex projectMetaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		return projectMetaIndex.getValue(ProjectBranchingConfiguration.class);
	}
}
