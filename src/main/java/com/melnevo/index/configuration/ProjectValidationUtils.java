package com.melnevo.index.configuration;

import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import com.melnevo.index.project.ExternalMetricsDescriptionIndex;

import jakarta.ws.rs.BadRequestException;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.GlobalSchemaRegistry;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;

/**
 * Validates analysis profiles and project configurations, partly by creating a throw-away project
 * in memory.
 */
public class ProjectValidationUtils {

	/** Name and id of the dummy project. */
	private static final String DUMMY_PROJECT_NAME = "dummy-project";

	/**
	 * Creates an index layer in memory holding a single project configured with the given
	 * analysis profile (and no connectors), created on behalf of the given user if any. The
	 * project shows the schema (metrics, findings, triggers) the profile leads to, with the external findings and
	 * metric descriptions of the given global storage.
	 */
	public static IndexLayer createDummyProject(AnalysisProfile analysisProfile, Optional<String> username,
			GlobalStorageSystem globalStorageSystem)
			throws StorageException, TriggerCompilationException, ProjectConfigurationException, IOException {
		LocalMessageBroker messageBroker = new LocalMessageBroker();
		IndexLayer dummyIndexLayer = new IndexLayer(new InMemoryStorageSystemProvider(),
				StorageCacheRegistry.createCacheProvider(messageBroker), messageBroker);
		dummyIndexLayer.saveGlobalIndexSchema(
				IndexSchema.builder().updateProjectEntries(GlobalSchemaRegistry.getInstance().getGlobalIndices()).build());
		// The configuration template reads the external findings groups and metric descriptions of the global storage.
		GlobalStorageSystem dummyGlobalStorageSystem = dummyIndexLayer.openGlobalStorageSystem();
		dummyGlobalStorageSystem.openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class)
				.setValues(globalStorageSystem.openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class).getAllEntries());
		dummyGlobalStorageSystem.openGlobalIndex(ExternalMetricsDescriptionIndex.class)
				.setValues(globalStorageSystem.openGlobalIndex(ExternalMetricsDescriptionIndex.class).getAllEntries());

		ProjectConfiguration projectConfiguration = new ProjectConfiguration(DUMMY_PROJECT_NAME,
				new PublicProjectId(DUMMY_PROJECT_NAME), null);
		projectConfiguration.setEmbeddedProfile(analysisProfile);
		new ProjectCreator(dummyIndexLayer, username,
				ConfigurationInitializationContext.EInitializationReason.PROJECT_CREATION)
				.createProject(projectConfiguration, false, false, false);
		return dummyIndexLayer;
	}

	/** Returns the storage system of the project of an index layer made by {@link #createDummyProject}. */
	public static ProjectStorageSystem getDummyProjectPartition(IndexLayer dummyIndexLayer) throws StorageException {
		List<ProjectInfo> projects = dummyIndexLayer.openProjectIndex().getAllProjectInfos();
		if (projects.size() != 1) {
			throw new StorageException("Expected exactly one dummy project, found " + projects.size());
		}
		return dummyIndexLayer.openProjectStorageSystem(projects.get(0));
	}

	/**
	 * Checks that a project can be configured with the given analysis profile. An inconsistent
	 * profile is rejected with a {@link BadRequestException}.
	 */
	public static void validateAnalysisProfile(AnalysisProfile analysisProfile,
			GlobalStorageSystem globalStorageSystem) throws StorageException {
		try {
			createDummyProject(analysisProfile, Optional.empty(), globalStorageSystem);
		} catch (ProjectConfigurationException | TriggerCompilationException | IOException e) {
			throw new BadRequestException(
					"Invalid analysis profile " + analysisProfile.getName() + ": " + e.getMessage(), e);
		}
	}

	/** Loads and validates all connectors of the stored configuration of the given project. */
	public static void validateConnectorsInProject(InternalProjectId projectId, IndexLayer indexLayer,
			ConfigurationInitializationContext context) throws ProjectConfigurationException, StorageException {
		ProjectConfiguration projectConfiguration = ProjectConfigurationUtils.getProjectConfiguration(projectId,
				indexLayer);
		for (ConnectorConfiguration connector : projectConfiguration.getConnectors()) {
			ConnectorUtils.loadAndValidateConnector(connector, context, projectId);
		}
	}
}
