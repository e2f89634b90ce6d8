/*
 * Serves REST endpoints that list, create, update and delete external analysis groups stored under
 * the CUSTOM tool in the global ExternalFindingsGroupDescriptionIndex. An update checks that the
 * group name is unchanged and then runs the same code as a create, so both go through
 * validateGroup. That check rejects names already used by groups of any other tool in any
 * language, bad identifiers and a mapping that does not compile as a regex. A delete removes the
 * group from the index and then from the quality indicators of every stored analysis profile,
 * writing each profile back. Every endpoint requires the EDIT_EXTERNAL_FINDINGS_SCHEMA global
 * permission.
 */
package com.melnevo.service.project;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.configuration.ExternalAnalysisGroup;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Deals with {@link ExternalAnalysisGroup}.
 */
@Path("api/external-findings/groups")
public class ExternalFindingsGroupService extends ExternalFindingsSchemaServiceBase<ExternalAnalysisGroup> {

	@GET
	@RequiresGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_FINDINGS_SCHEMA)
	@Operation(summary = "Get external analysis groups", description = "Retrieves all the available analysis groups in the system.", tags = { "Findings" })
	public List<ExternalAnalysisGroup> getAllExternalAnalysisGroups() throws StorageException {
		// Only groups stored under the CUSTOM tool are returned.
		return getAllElementsFromIndex();
	}

	@DELETE
	@Path("{groupName}")
	@RequiresGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_FINDINGS_SCHEMA)
	@Operation(summary = "Remove external analysis group", description = "Removes the external analysis group identified by the given name.", responses = {
			@ApiResponse(responseCode = "404", description = "External analysis group with given name could not be found") }, tags = {
			"Findings" })
	public void deleteExternalAnalysisGroup(
			@Parameter(description = "Name of the external analysis group to remove") @PathParam("groupName") String groupName)
			throws StorageException {
		// A missing group name is reported through the base class's exists-check before anything
		// is deleted.
		ExternalAnalysisGroup analysisGroup = getElementWithExistsCheck(groupName);
		deleteElement(analysisGroup);
	}

	@PUT
	@Path("{groupName}")
	@RequiresGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_FINDINGS_SCHEMA)
	@Operation(summary = "Update external analysis group", description = "Updates the external analysis group identified by the given name.", responses = {
			@ApiResponse(responseCode = "404", description = "External analysis group with given name could not be found"),
			@ApiResponse(responseCode = "400", description = "Inconsistent group name provided.")
	}, tags = { "Findings" })
	public void updateExternalAnalysisGroup(
			@Parameter(description = "Name of the external analysis group to remove") @PathParam("groupName") String groupName,
			@RequestBody(required = true) ExternalAnalysisGroup newValue)
			throws StorageException {
		// The stored group must exist (documented 404), and the body must keep the same group
		// name.
		ExternalAnalysisGroup analysisGroup = getElementWithExistsCheck(groupName);
		updateElement(analysisGroup, newValue);
	}

	@POST
	@PublicApi(since = EMelnevoVersion.VERSION_6_0_0)
	@RequiresGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_FINDINGS_SCHEMA)
	@Operation(summary = "Create external analysis group", description = "Creates a new external analysis group.", responses = {
			@ApiResponse(responseCode = "400", description = "Invalid external analysis group provided.")
	}, tags = { "Findings" })
	public void createExternalAnalysisGroup(
			@RequestBody(required = true) ExternalAnalysisGroup newValue)
			throws StorageException {
		// Creation validates the group and stores it; a name clash with another tool's group
		// surfaces as a StorageException rather than a 400.
		createElement(newValue);
	}

	@Override
	protected void deleteElement(ExternalAnalysisGroup elementToDelete) throws StorageException {
		ExternalFindingsGroupDescriptionIndex storageIndex = openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class);
		// The name is read from the stored element so the index and the profiles are cleaned up
		// under the same key.
		String groupName = elementToDelete.getGroupName();
		storageIndex.deleteGroup(groupName, EAnalysisTool.CUSTOM);
		// Runs after the index delete, so profiles are cleaned only once the group entry itself
		// has been removed.
		deleteGroupFromAnalysisProfiles(groupName);
	}

	@Override
	protected void updateElement(ExternalAnalysisGroup oldElement,
								 ExternalAnalysisGroup newElement) throws StorageException {
		// A group cannot be renamed through update: with path "A" and body "B" the request fails
		// with 400.
		if (!oldElement.getGroupName().equals(newElement.getGroupName())) {
			throw new BadRequestException("Inconsistent group name in request.");
		} else {
			// Update stores the group the same way as create, so it is validated again, regex
			// included.
			createElement(newElement);
		}

	}

	@Override
	protected void createElement(ExternalAnalysisGroup newElement) throws StorageException {
		// Invalid identifiers or regex give a 400 with the message; a clashing name throws a
		// StorageException out of validateGroup instead.
		validateGroup(newElement, getGlobalStorageSystem()).ifPresent(errorMessage -> {
			throw new BadRequestException("Invalid external analysis group provided: " + errorMessage);
		});
		try {
			ExternalFindingsGroupDescriptionIndex storageIndex = openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class);
			// The group is stored as a one-element list under CUSTOM; a storage IOException
			// becomes a 500.
			storageIndex.storeGroups(Collections.singletonList(newElement), EAnalysisTool.CUSTOM);
		} catch (IOException e) {
			throw new InternalServerErrorException("Could not save finding group", e);
		}
	}

	@Override
	protected ExternalAnalysisGroup getElementFromIndex(String externalAnalysisGroupName) throws StorageException {
		ExternalFindingsGroupDescriptionIndex storageIndex = openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class);
		// Looks up the group by name under the CUSTOM tool.
		return storageIndex.getGroup(externalAnalysisGroupName, EAnalysisTool.CUSTOM);
	}

	@Override
	protected List<ExternalAnalysisGroup> getAllElementsFromIndex() throws StorageException {
		ExternalFindingsGroupDescriptionIndex storageIndex = openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class);
		return storageIndex.getGroups(EAnalysisTool.CUSTOM);
	}

	@Override
	protected String getName(ExternalAnalysisGroup externalAnalysisGroup) {
		// The group name serves as the element's name in the generic base class.
		return externalAnalysisGroup.getGroupName();
	}

	/**
	 * Validates that the group name is not already in use, that the identifiers are valid and that the regex can be
	 * parsed.
	 */
	private static Optional<String> validateGroup(ExternalAnalysisGroup group, GlobalStorageSystem globalStorageSystem) throws StorageException {
		// The try converts a ProjectConfigurationException from building the template into a
		// StorageException.
		try {
			// Built over all languages and all tools but the custom one, so existingGroupNames covers
			// the groups of every language and tool; a custom group of the same name is the one
			// that is created anew or updated.
			ConfigurationTemplate configurationTemplate = ConfigRegistry.getInstance().createConfigurationTemplate(
					EnumSet.allOf(ELanguage.class),
					EnumSet.complementOf(EnumSet.of(EAnalysisTool.CUSTOM)),
					globalStorageSystem);
			// Maps each analysis group descriptor of the template to its name, giving the names
			// held by other tools.
			Set<String> existingGroupNames = CollectionUtils
					.mapToSet(configurationTemplate.getAnalysisGroups(), AnalysisGroupDescriptor::getName);

			// A clash throws instead of returning a message, so the caller cannot turn it into a
			// 400.
			if (existingGroupNames.contains(group.getGroupName())) {
				throw new StorageException("There already exists an analysis group with the name '" + group.getGroupName() + "'");
			}
		} catch (ProjectConfigurationException e) {
			throw new StorageException(e);
		}

		// Identifier errors are checked before the regex, so only the first problem found is
		// reported.
		Optional<String> errorMessage = group.validateIdentifiers();
		if (errorMessage.isPresent()) {
			return errorMessage;
		}

		try {
			// The compiled pattern is discarded; the call only checks syntax, e.g. a mapping "["
			// returns the message Invalid regex: "[".
			Pattern.compile(group.getMapping());
			return Optional.empty();
		} catch (PatternSyntaxException e) {
			return Optional.of("Invalid regex: \"" + group.getMapping() + "\"");
		}
	}

	/**
	 * Removes the named group from the quality indicators of every analysis profile in the global
	 * profile index.
	 */
	private void deleteGroupFromAnalysisProfiles(String groupName) throws StorageException {
		// A new AnalysisGroup holding only the name is what removeGroup receives for each
		// indicator.
		AnalysisGroup groupToRemove = new AnalysisGroup(groupName);
		AnalysisProfileIndex index = openGlobalIndex(AnalysisProfileIndex.class);
		PairList<String, AnalysisProfile> nameToProfile = index.getAllEntries();
		// The count comes from the list of names, and index i pairs each name with its profile
		// through getFirst and getSecond.
		int numEntries = nameToProfile.extractFirstList().size();
		for (int i = 0; i < numEntries; i++) {
			AnalysisProfile profile = nameToProfile.getSecond(i);
			List<QualityIndicator> qualityIndicators = profile.getQualityIndicators();
			// Changes the indicator list returned by the profile in place; these changes only take
			// effect through the setValue call below.
			qualityIndicators.forEach(indicator -> indicator.removeGroup(groupToRemove));
			// Every profile is written back under its name, including those that never contained
			// the group.
			index.setValue(nameToProfile.getFirst(i), profile);
		}
	}

}
