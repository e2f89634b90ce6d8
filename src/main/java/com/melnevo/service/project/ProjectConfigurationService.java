/*
 * Reads and edits the configuration of the project named in the request path, in the current
 * format and in a legacy V89 format. The legacy methods convert through a JSON round trip and
 * delegate to the current ones. An edit first validates identifiers and checks that the body
 * belongs to the path project. It then compares the body with the stored configuration to decide
 * whether re-analysis is needed, optionally validates, and either refreshes the project or stops
 * without applying anything. Validation and trigger errors become a 400 whose body is a
 * ValidationErrorResponseEntity.
 */
package com.melnevo.service.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.migration.v88_project_alias.V89ProjectConfigurationMigrated;
import com.melnevo.index.migration.v88_project_alias.V89ProjectConfigurationUnmigrated;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.util.ProjectUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Service to query and edit existing project configurations.
 */
@Path("api/projects/{project}/configuration")
public class ProjectConfigurationService extends ApiBase implements ProjectConfigurationServiceApi {

	@Override
	public ProjectConfiguration getProjectConfiguration(PublicProjectId projectId) throws StorageException {
		// Resolves the public id to the internal id, loads the stored configuration, and then
		// rewrites its parent reference through the project index.
		ProjectIndex projectIndex = getGlobalStorageSystem().openGlobalIndex(ProjectIndex.class);
		return ProjectUtils.retrieveProjectConfig(projectIndex.resolveToInternalId(projectId), getIndexLayer())
				.withPublicParentId(projectIndex);
	}

	@Override
	public boolean editProject(ProjectConfiguration projectConfiguration, boolean reAnalyseIfRequired,
							   boolean skipProjectValidation)
			throws StorageException, BadRequestException {
		ProjectServiceUtils.validateIdentifiers(projectConfiguration);
		CommitResolvingStorageSystem pathProjectStorageSystem = getProjectStorageSystem();
		// Without a path project, the project is looked up from the primary public id in the body
		// instead.
		if (pathProjectStorageSystem == null) {
			// The legacy create-project endpoint has no path project: it names the project in the body and checked
			// the EDIT permission of that one.
			pathProjectStorageSystem = getProjectStorageSystem(projectConfiguration.getPrimaryPublicId());
		}
		ProjectConfiguration pathProjectConfiguration =
				ProjectConfigurationUtils.getProjectConfiguration(pathProjectStorageSystem, true);
		// Internal ids must match, so the permission checked on the path project also covers the
		// project actually changed.
		if (!Objects.equals(pathProjectConfiguration.getInternalId(), projectConfiguration.getInternalId())) {
			throw new BadRequestException(
					"The given project configuration does not belong to the project in the request path.");
		}
		ProjectCreator projectCreator = new ProjectCreator(getIndexLayer(), Optional.of(getUser().getUsername()),
				ConfigurationInitializationContext.EInitializationReason.PROJECT_CREATION);
		// Declared outside the try so the error response can still report it.
		boolean reAnalysisRequired = false;
		try {
			// Computed before validation, so even a validation failure tells the client whether
			// re-analysis would be needed.
			reAnalysisRequired = projectReAnalysisRequired(projectConfiguration);
			if (!skipProjectValidation) {
				AnalysisProfile analysisProfile = getIndexLayer().openAnalysisProfileIndex()
						.getValue(projectConfiguration.getAnalysisProfileName());
				projectConfiguration.validate(getIndexLayer(), getUser().getUsername(), analysisProfile);
			}
			// When validation is skipped, the refresh is also told not to validate.
			return getUpdateOrReAnalysisResult(projectConfiguration, projectCreator, reAnalysisRequired,
					reAnalyseIfRequired, !skipProjectValidation);
		} catch (TriggerCompilationException | ProjectConfigurationException e) {
			// Besides the message, the 400 body carries the re-analysis flag so a client can ask
			// for consent.
			throw new BadRequestException(e.getMessage(), Response.status(Response.Status.BAD_REQUEST)
					.entity(new ValidationErrorResponseEntity(reAnalysisRequired, e.getMessage())).build());
		}
	}

	/**
	 * There are three outcomes. If re-analysis is not required, the project is refreshed with last
	 * argument true. If it is required and allowed, the project is refreshed with false and a
	 * re-analysis is triggered. If it is required but not allowed, nothing is applied and true is
	 * returned so the caller learns that consent is needed.
	 */
	private boolean getUpdateOrReAnalysisResult(ProjectConfiguration projectConfiguration,
												ProjectCreator projectCreator, boolean reAnalysisRequired, boolean reAnalyzeIfRequired,
												boolean validateProject)
			throws StorageException, ProjectConfigurationException, TriggerCompilationException {
		if (!reAnalysisRequired) {
			projectCreator.refreshProject(projectConfiguration, validateProject, true);
		} else if (reAnalyzeIfRequired) {
			projectCreator.refreshProject(projectConfiguration, validateProject, false);
			ProjectServiceUtils.triggerReanalysis(projectConfiguration.getInternalId(), serviceInfo, validateProject);
		}
		return reAnalysisRequired;
	}

	/**
	 * Decides whether edits to the provided <code>newProjectConfig</code> require project re-analysis.
	 *
	 * @param newProjectConfig project configuration with new settings
	 * @return {@code true} iff it is required to re-analyse the complete project due to the edits
	 */
	private boolean projectReAnalysisRequired(ProjectConfiguration newProjectConfig)
			throws StorageException, ProjectConfigurationException {
		// The old configuration is the one currently stored under the same internal id.
		ProjectConfiguration oldProjectConfig =
				ProjectUtils.retrieveProjectConfig(newProjectConfig.getInternalId(), getIndexLayer());
		// A change of the analysis profile requires re-analysis.
		AnalysisProfile oldEmbeddedAnalysisProfile = oldProjectConfig.getEmbeddedProfile();
		// With an embedded profile, its name is compared against the new profile name. Otherwise
		// the stored profile name is used.
		if (oldEmbeddedAnalysisProfile == null) {
			if (!oldProjectConfig.getAnalysisProfileName()
					.equals(newProjectConfig.getAnalysisProfileName())) {
				return true;
			}
		} else {
			if (!oldEmbeddedAnalysisProfile.getName().equals(newProjectConfig.getAnalysisProfileName())) {
				return true;
			}
		}

		// Objects.equals treats two null parents as equal, so only a real change of parent forces
		// re-analysis.
		if (!Objects.equals(oldProjectConfig.getParentProjectId(), newProjectConfig.getParentProjectId())) {
			return true;
		}
		if (!Objects.equals(oldProjectConfig.getAnalysisGranularity(), newProjectConfig.getAnalysisGranularity())) {
			return true;
		}
		List<ConnectorDescriptorBase> newConnectors = ProjectConfiguration.retrieveConnectors(getIndexLayer(),
				getUser().getUsername(), newProjectConfig, false);
		// Stays empty if the old external accounts are missing, so the new connectors are then
		// compared against an empty list.
		List<ConnectorDescriptorBase> oldConnectors = Collections.emptyList();
		try {
			oldConnectors = ProjectConfiguration.retrieveConnectors(getIndexLayer(), getUser().getUsername(),
					oldProjectConfig, false);
		} catch (ProjectConfigurationException e) {
			// silently ignore this case if and only if the old external accounts
			// could not be found
			if (!e.getMessage().contains("External accounts not found: ")) {
				throw e;
			}
		}
		return ProjectServiceUtils.connectorsRequireReAnalysis(newConnectors, oldConnectors);
	}

	@Override
	public V89ProjectConfigurationUnmigrated getProjectConfiguration(PublicProjectId projectId,
																	 boolean skipAliasResolution)
			throws StorageException {
		// Serializes the current configuration and reads it back as the migrated V89 type, which
		// is then wrapped in the unmigrated legacy form.
		ProjectConfiguration projectConfiguration = getProjectConfiguration(projectId);
		try {
			V89ProjectConfigurationMigrated migratedProjectConfiguration =
					JsonUtils.deserializeFromJson(JsonUtils.serializeToJSON(projectConfiguration),
							V89ProjectConfigurationMigrated.class);
			return new V89ProjectConfigurationUnmigrated(migratedProjectConfiguration);
		} catch (JsonSerializationException e) {
			throw new BadRequestException(
					"There was a problem during conversion of the given project configuration to the legacy API format",
					e);
		}
	}

	@Override
	public boolean editProject(V89ProjectConfigurationUnmigrated legacyProjectConfiguration, boolean reAnalyseIfRequired,
							   boolean skipProjectValidation)
			throws StorageException, BadRequestException {
		// Converts in the reverse direction from the legacy read: legacy to migrated V89, then
		// through JSON to the current type.
		V89ProjectConfigurationMigrated newProjectConfiguration =
				new V89ProjectConfigurationMigrated(legacyProjectConfiguration);
		try {
			ProjectConfiguration projectConfiguration = JsonUtils.deserializeFromJson(JsonUtils.serializeToJSON(newProjectConfiguration),
					ProjectConfiguration.class);
			// Delegates, so every path, identifier and re-analysis check also applies to legacy
			// edits.
			return editProject(projectConfiguration, reAnalyseIfRequired, skipProjectValidation);
		} catch (JsonSerializationException e) {
			throw new BadRequestException(
					"There was a problem during conversion of the given project configuration to the current API format",
					e);
		}
	}

	/** Entity for project validation error responses. */
	@ExportToTypeScript
	public static class ValidationErrorResponseEntity {

		/** Property name */
		private static final String PARAMETER_RE_ANALYSIS_REQUIRED_PROPERTY = "parameterReAnalysisRequired";

		/** Property name */
		private static final String MESSAGE_PROPERTY = "message";

		/** Indicates whether the project re-analysis is required. */
		@JsonProperty(PARAMETER_RE_ANALYSIS_REQUIRED_PROPERTY)
		private final boolean parameterReAnalysisRequired;

		/** Error message. */
		@JsonProperty(MESSAGE_PROPERTY)
		private final String message;

		/**
		 * This is the only place the fields are set. Jackson binds both JSON properties here,
		 * using the same names the fields serialize under.
		 */
		@JsonCreator
		public ValidationErrorResponseEntity(
				@JsonProperty(PARAMETER_RE_ANALYSIS_REQUIRED_PROPERTY) boolean parameterReAnalysisRequired,
				@JsonProperty(MESSAGE_PROPERTY) String message) {
			this.parameterReAnalysisRequired = parameterReAnalysisRequired;
			this.message = message;
		}
	}

}
