/*
 * Serves REST endpoints that list, create, update and delete external finding descriptions kept in
 * the global ExternalFindingsGroupDescriptionIndex, always under the CUSTOM analysis tool. The
 * public endpoints fetch the stored element through the base class's getElementWithExistsCheck and
 * then call the overridden create, update and delete hooks. Each hook and lookup opens the global
 * index on its own. After a create or update, the message manager of the requested tool is rebuilt
 * from the full, re-read list of CUSTOM descriptions. Every endpoint requires the
 * EDIT_EXTERNAL_FINDINGS_SCHEMA global permission.
 */
package com.melnevo.service.project;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.configuration.ExternalFindingsDescription;
import com.melnevo.index.configuration.tools.message.ExternalAnalysisToolMessageManager;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Deals with {@link ExternalFindingsDescription}.
 */
@Path("api/external-findings/descriptions")
public class ExternalFindingsDescriptorService extends ExternalFindingsSchemaServiceBase<ExternalFindingsDescription> {
	/**
	 * Lists only the descriptions stored under the CUSTOM tool, since getAllElementsFromIndex
	 * reads that tool's entries and nothing else.
	 */
	@GET
	@RequiresGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_FINDINGS_SCHEMA)
	@Operation(summary = "Get external finding descriptions", description = "Retrieves all external finding descriptions available in the system", tags = { "Findings" })
	public List<ExternalFindingsDescription> getAllFindingsDescriptions() throws StorageException {
		return getAllElementsFromIndex();
	}

	/**
	 * The path segment is handed to the base class as the key to look up, but the removal itself
	 * goes by the type ID of the description that was found.
	 */
	@DELETE
	@Path("{externalFindingDescriptionName}")
	@RequiresGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_FINDINGS_SCHEMA)
	@Operation(summary = "Remove external finding description", description = "Removes the external finding description identified by the given name", responses = {
			@ApiResponse(responseCode = "404", description = "External finding description with given name could not be found") }, tags = {
			"Findings" })
	public void deleteExternalFindingDescription(
			@Parameter(description = "Name of the finding description to remove") @PathParam("externalFindingDescriptionName") String descriptionName)
			throws StorageException {
		// Fetching the stored element first gives a missing name its documented 404 before
		// anything is removed.
		ExternalFindingsDescription description = getElementWithExistsCheck(descriptionName);
		deleteElement(description);
	}

	/**
	 * When no analysis-tool query parameter is sent, the tool defaults to CUSTOM.
	 */
	@PUT
	@Path("{externalFindingDescriptionTypeId}")
	@RequiresGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_FINDINGS_SCHEMA)
	@Operation(summary = "Update external finding description", description = "Update the external finding description identified by the given name.", responses = {
			@ApiResponse(responseCode = "404", description = "External finding description with given name could not be found."),
			@ApiResponse(responseCode = "400", description = "No type ID for finding description provided."),
			@ApiResponse(responseCode = "400", description = "Inconsistent type IDs provided."),
			@ApiResponse(responseCode = "400", description = "The given analysis tool is not supported as an external tool for custom findings.")
	}, tags = { "Findings" })
	public void updateExternalFindingDescription(
			@Parameter(description = "ID of the finding description to update") @PathParam("externalFindingDescriptionTypeId") String descriptionTypeId,
			@Parameter(description = "Parameter name for specifying the analysis tool used") @QueryParam("analysis-tool") @DefaultValue("CUSTOM") EAnalysisTool analysisTool,
			@RequestBody(required = true) ExternalFindingsDescription newDescription)
			throws StorageException {

		// The tool is checked before any lookup, so an unsupported tool gives a 400 even when the
		// description does not exist.
		if (!EAnalysisTool.CUSTOM_FINDINGS_TOOLS.contains(analysisTool)) {
			throw new BadRequestException(
					"The analysis tool " + analysisTool + " is not supported as an external tool for custom findings.");
		}
		// Resolves the stored description, which is where the documented 404 comes from.
		ExternalFindingsDescription oldDescription = getElementWithExistsCheck(descriptionTypeId);
		// updateElement rejects a body whose type ID is empty or differs from the stored one, and
		// it always stores under CUSTOM, whatever tool was requested.
		updateElement(oldDescription, newDescription);
		ExternalFindingsGroupDescriptionIndex storageIndex = openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class);
		// The descriptions are re-read after storing, so the rebuilt message manager for the
		// requested tool includes the updated entry; it is always fed the CUSTOM descriptions.
		ExternalAnalysisToolMessageManager.initializeMessageManagerFor(analysisTool,
				storageIndex.getDescriptions(EAnalysisTool.CUSTOM));
	}

	@POST
	@PublicApi(since = EMelnevoVersion.VERSION_6_0_0)
	@RequiresGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_FINDINGS_SCHEMA)
	@Operation(summary = "Create external finding description", description = "Create a new external finding description in the system.", responses = {
			@ApiResponse(responseCode = "400", description = "The provided external finding description is invalid."),
			@ApiResponse(responseCode = "400", description = "The given analysis tool is not supported as an external tool for custom findings.") }, tags = {
			"Findings" })
	public void createExternalFindingDescription(
			@Parameter(description = "Parameter name for specifying the analysis tool used") @QueryParam("analysis-tool") @DefaultValue("CUSTOM") EAnalysisTool analysisTool,
			@RequestBody(required = true) ExternalFindingsDescription newDescription)
			throws StorageException {

		// Same tool check as in update, done before validation or storage, so nothing is written
		// for an unsupported tool.
		if (!EAnalysisTool.CUSTOM_FINDINGS_TOOLS.contains(analysisTool)) {
			throw new BadRequestException(
					"The analysis tool " + analysisTool + " is not supported as an external tool for custom findings.");
		}
		// Validates the identifiers and stores the description under CUSTOM; an invalid body stops
		// here with a 400.
		createElement(newDescription);
		ExternalFindingsGroupDescriptionIndex storageIndex = openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class);
		// Rebuilds the tool's message manager from all CUSTOM descriptions, which now include the
		// new one.
		ExternalAnalysisToolMessageManager.initializeMessageManagerFor(analysisTool,
				storageIndex.getDescriptions(EAnalysisTool.CUSTOM));
	}

	@Override
	protected void deleteElement(ExternalFindingsDescription elementToDelete) throws StorageException {
		ExternalFindingsGroupDescriptionIndex storageIndex = openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class);
		// Deletes by type ID under CUSTOM, not by the name used in the request path.
		storageIndex.deleteDescription(elementToDelete.getTypeId(), EAnalysisTool.CUSTOM);
	}

	@Override
	protected void updateElement(ExternalFindingsDescription oldElement,
								 ExternalFindingsDescription newElement) throws StorageException {
		// The type ID is taken from the request body, not from the path parameter.
		String typeId = newElement.getTypeId();
		// Both null and the empty string give a 400; testing for null first keeps the later equals
		// call and the storage away from a missing ID.
		if (typeId == null || StringUtils.isEmpty(typeId)) {
			throw new BadRequestException("No type ID for finding description provided.");
		}

		// Renaming is refused: with a stored type ID "a" and a body carrying "b", the request
		// fails with 400 before anything is written.
		if (!oldElement.getTypeId().equals(newElement.getTypeId())) {
			throw new BadRequestException("Inconsistent type IDs provided.");
		}
		ExternalFindingsGroupDescriptionIndex storageIndex = openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class);
		try {
			// The single description is passed as a one-element list under CUSTOM; an IOException
			// from storage becomes a 500 response.
			storageIndex.storeDescriptions(Collections.singletonList(newElement), EAnalysisTool.CUSTOM);
		} catch (IOException e) {
			throw new InternalServerErrorException("Could not save external finding description.", e);
		}
    }

	@Override
	protected void createElement(ExternalFindingsDescription newElement) throws StorageException {
		// validateIdentifiers yields an error message when the identifiers are invalid; the
		// unchecked BadRequestException can be thrown inside the lambda and leaves createElement
		// before the index is opened.
		newElement.validateIdentifiers().ifPresent(errorMessage -> {
			throw new BadRequestException("The provided external finding description is invalid: " + errorMessage);
		});
		ExternalFindingsGroupDescriptionIndex storageIndex = openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class);
		try {
			// Stores the new description as a one-element list under CUSTOM; a storage IOException
			// is reported as a 500.
			storageIndex.storeDescriptions(Collections.singletonList(newElement), EAnalysisTool.CUSTOM);
		} catch (IOException e) {
			throw new InternalServerErrorException("Could not save description", e);
		}
	}

	@Override
	protected ExternalFindingsDescription getElementFromIndex(String findingsDescriptorTypeId) throws StorageException {
		// The key given here is looked up as a type ID under CUSTOM.
		ExternalFindingsGroupDescriptionIndex storageIndex = openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class);
		return storageIndex.getDescription(findingsDescriptorTypeId, EAnalysisTool.CUSTOM);
	}

	@Override
	protected List<ExternalFindingsDescription> getAllElementsFromIndex() throws StorageException {
		ExternalFindingsGroupDescriptionIndex storageIndex = openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class);
		// Returns every description stored under the CUSTOM tool.
		return storageIndex.getDescriptions(EAnalysisTool.CUSTOM);
	}

	@Override
	protected String getName(ExternalFindingsDescription externalFindingsDescription) {
		// Supplies the display name of a description to the generic base class.
		return externalFindingsDescription.getName();
	}
}
