/*
 * Lets a caller with EDIT permission either trigger a full reanalysis of a project or only refresh
 * its findings schema. In the schema-only path, updateFindingsSchema first updates the project's
 * analysis profile, then builds a throwaway project from that profile on the global storage system
 * and copies that project's finding type descriptions and findings schema into the real project's
 * FindingsSchemaIndex. Whichever path runs, a successful request ends by tagging itself as a
 * critical event for the service logging response filter. updateFindingsSchema is public and
 * static and takes the service info explicitly, so it can be called without a request.
 */
package com.melnevo.service.project;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.configuration.ProjectValidationUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.Context;

import java.io.IOException;
import java.util.Optional;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.findings.FindingTypeDescription;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.logging.ServiceLoggingResponseFilter;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.core.IMelnevoServiceInfo;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Allows triggering the re-analysis of a project.
 */
@Path("api/projects/{project}/reanalysis")
public class ProjectReanalysisService extends ApiBase {

	/**
	 * Injected by JAX-RS for the current request and used only to attach the critical event
	 * message.
	 */
	@Context
	ContainerRequestContext requestContext;

	/**
	 * Triggers re-analysis of the project, or only updates its findings schema.
	 */
	@POST
	@RequiresProjectPermission(EProjectPermission.EDIT)
	@PublicApi(since = EMelnevoVersion.VERSION_5_9_0)
	@Operation(summary = "Trigger project reanalysis", description = "Triggers reanalysis of the project specified in the path parameter.", tags = { "Project" })
	public void triggerReanalysis(@PathParam("project") PublicProjectId projectId,
			@Parameter(description = "Indicates whether to only update the findings schema without re-analysis.") @QueryParam("only-findings-schema-update") boolean onlyFindingsSchemaUpdate)
			throws StorageException {
		// Resolved once up front because both branches work on the internal ID.
		InternalProjectId internalProjectId = openGlobalIndex(ProjectIndex.class).resolveToInternalId(projectId);
		// When the query parameter is absent, JAX-RS binds the primitive boolean to false, so a
		// plain POST triggers full reanalysis.
		if (onlyFindingsSchemaUpdate) {
			AnalysisProfileIndex analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class);
			updateFindingsSchema(internalProjectId, analysisProfileIndex, serviceInfo);
		} else {
			// The literal true is passed on unchanged; its meaning is defined by
			// ProjectServiceUtils.
			ProjectServiceUtils.triggerReanalysis(internalProjectId, serviceInfo, true);
		}
		// Reached only if neither branch threw, so failed requests are not tagged as critical
		// events.
		ServiceLoggingResponseFilter.setCriticalEventMessage(requestContext, "Project reanalysis event");
	}

	/**
	 * Updates the analysis profile of the project specified. Creates a dummy
	 * project with the given profile, and copies the finding description data to the
	 * actual project index.
	 *
	 * @param projectId Identifier of the project to update.
	 * @param analysisProfileIndex The analysis profile index.
	 * @param serviceInfo The Melnevo service.
	 */
	public static void updateFindingsSchema(InternalProjectId projectId, AnalysisProfileIndex analysisProfileIndex,
			IMelnevoServiceInfo serviceInfo) throws StorageException {
		// The real project's storage is needed twice: to update its analysis profile and as the
		// target of the copy.
		ProjectStorageSystem projectStorageSystem = serviceInfo.getProjectStorageSystem(projectId);
		// The dummy project is built from this returned profile, so the copied schema reflects the
		// profile after the update.
		AnalysisProfile profile = AnalysisProfileUtils
				.updateAnalysisProfile(analysisProfileIndex, projectStorageSystem);

		try {
			// The dummy project lives on the global storage system and is used only as a source of
			// finding descriptions and schema.
			IndexLayer dummyIndexLayer = ProjectValidationUtils.createDummyProject(profile, Optional.empty(),
					serviceInfo.getGlobalStorageSystem());
			ProjectStorageSystem dummyProjectPartition = ProjectValidationUtils
					.getDummyProjectPartition(dummyIndexLayer);
			copyFindingDescriptionsAndSchema(projectStorageSystem, dummyProjectPartition);
		} catch (TriggerCompilationException | ProjectConfigurationException | IOException e) {
			// Only the dummy-project setup errors are converted to an HTTP 500; a StorageException
			// from the profile update or the copy propagates unchanged.
			throw new InternalServerErrorException("Could not create a dummy project to update findings schema.", e);
		}
	}

	/**
	 * Copies the findings schema and descriptions for findings from the given
	 * {@code dummyProjectPartition} to the given {@code projectStorageSystem}.
	 */
	private static void copyFindingDescriptionsAndSchema(ProjectStorageSystem projectStorageSystem,
			ProjectStorageSystem dummyProjectPartition) throws StorageException {
		FindingsSchemaIndex dummyfindingSchemaIndex = dummyProjectPartition
				.openProjectIndex(FindingsSchemaIndex.class, null);
		// All finding type descriptions of the dummy project are read as one key and value list
		// before the target index is opened.
		PairList<String, FindingTypeDescription> newFindingDescriptions = dummyfindingSchemaIndex.getAllEntries();

		FindingsSchemaIndex findingSchemaIndex = projectStorageSystem.openProjectIndex(FindingsSchemaIndex.class,
				null);

		// Descriptions are written with setValues, which sets the given keys; this method does not
		// remove target entries whose keys are absent from the dummy project.
		findingSchemaIndex.setValues(newFindingDescriptions);
		// The schema is copied after the descriptions, so if the description write throws, the old
		// schema stays in place.
		findingSchemaIndex.setFindingsSchema(dummyfindingSchemaIndex.getFindingsSchema());
	}

}
