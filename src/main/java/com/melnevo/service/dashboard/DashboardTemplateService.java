/*
 * Serves REST endpoints to read, list, create, update, delete and export dashboard templates held
 * in a global template index. It plugs into the list-service base class through the protected
 * element hooks further down. The create, update and delete endpoints run checkPermission before
 * handing off to base-class helpers, and the overridden hooks carry out the actual index writes.
 * Before a template is stored, insertProjectPlaceholders rewrites its JSON so that project IDs,
 * paths and project names in widget titles become generic placeholders. Reads wrap stored
 * descriptors so that user references are resolved through a user alias lookup.
 */
package com.melnevo.service.dashboard;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.index.dashboard.templates.DashboardTemplateDescriptor;
import com.melnevo.index.dashboard.templates.DashboardTemplateIndex;
import com.melnevo.index.dashboard.templates.UserResolvedDashboardTemplateDescriptor;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.base.ElementListServiceBase;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Endpoints for dashboard templates.
 */
@Path("api/dashboards/templates")
public class DashboardTemplateService extends ElementListServiceBase<DashboardTemplateDescriptor> {

	/** The file extension for Melnevo dashboard templates. */
	public static final String FILE_EXTENSION_TEMPLATE = ".tstemplate";

	/** The pattern that represents a project entry in dashboard JSON in the ts-service. */
	private static final String JSON_PROJECT_PATTERN = "(\"project\"\\s*:\\s*\")(.*?)(\")";

	/** The pattern that represents a path entry in dashboard JSON. */
	private static final String JSON_PATH_PATTERN = "(\"path\"\\s*:\\s*\")(.*?)(\")";

	/** The title field in a dashboard JSON in the ts-service. */
	private static final Pattern JSON_TITLE_PATTERN = Pattern.compile("(\"Title\":\\s*\")(.*?)(\")");

	/** Retrieves a dashboard template for the templateName from the {@link DashboardTemplateService}. */
	@GET
	@Path("{templateName}")
	@RequiresNoPermission(description = "Any user may see dashboard templates.")
	@Operation(summary = "Get dashboard template", description = "Retrieves the dashboard template identified by the " +
			"given name.", tags = "Dashboards", responses = {
			@ApiResponse(responseCode = "404", description = "Template with given name could not be found.")
	})
	public DashboardTemplateDescriptor getDashboardTemplateDescriptor(
			@Parameter(description = "Name of the template to retrieve") @PathParam("templateName") String templateName)
			throws StorageException {
		// The lookup goes through getElement below, so the result is a user-resolved wrapper
		// around the stored descriptor.
		return getElementWithExistsCheck(templateName);
	}

	/** Returns the list of all available dashboard templates. */
	@GET
	@RequiresNoPermission(description = "Any user may see dashboard templates.")
	@Operation(summary = "Get all dashboard templates", description = "Retrieves all the dashboard templates " +
			"available in the system.", tags = "Dashboards")
	public List<DashboardTemplateDescriptor> getAllDashboardTemplates() throws StorageException {
		// Reads every entry straight from the index rather than going through listElementNames,
		// which returns an empty list here; extractSecondList keeps the second element of each
		// entry, the descriptors.
		DashboardTemplateIndex dashboardTemplateIndex = openGlobalIndex(DashboardTemplateIndex.class);
		// A single alias lookup is created and shared for resolving user references across all
		// returned templates.
		return UserResolvedDashboardTemplateDescriptor.resolveUsers(dashboardTemplateIndex.getAllEntries()
				.extractSecondList(), UserAliasLookup.createInstance(getGlobalStorageSystem()));
	}

	/** Creates a new dashboard template. */
	@POST
	@RequiresNoPermission(description = "Any user may create dashboard templates.")
	@Operation(summary = "Create dashboard template", description = "Creates a new dashboard template", tags =
			"Dashboards")
	public void createDashboardTemplate(@RequestBody(required = true) DashboardTemplateDescriptor newTemplate)
			throws StorageException {
		// The check runs on the client-supplied name before anything is written: a name without a
		// stored entry passes once it is valid, while an existing entry owned by someone else is
		// rejected unless the caller has the dashboard admin permission.
		checkPermission(newTemplate.getQualifiedName());
		createElementAndPermissions(newTemplate);
	}

	/**
	 * Updates the template given the corrected information coming from the client.
	 */
	@PUT
	@Path("{templateName}")
	@RequiresNoPermission(description = "The user must either have a global permission to view and edit all dashboards" +
			"/templates, or be the owner of the specific template.")
	@Operation(summary = "Update dashboard template", description = "Updates the given dashboard template", tags =
			"Dashboards", responses = {
			@ApiResponse(responseCode = "404", description = "Template with given name could not be found.")
	})
	public void updateDashboardTemplate(
			@Parameter(description = "Name of the template to update") @PathParam("templateName") String templateName,
			@RequestBody(required = true) DashboardTemplateDescriptor newValue) throws StorageException {
		// The stored template is loaded first because its qualified name and owner are needed both
		// for the permission check and inside updateElement.
		DashboardTemplateDescriptor oldTemplate = getElementWithExistsCheck(templateName);
		checkPermission(oldTemplate.getQualifiedName());
		// Both names are checked, so a rename cannot overwrite a template that another user owns
		// under the target name.
		checkPermission(newValue.getQualifiedName());
		updateElement(oldTemplate, newValue);
	}

	/**
	 * Deletes the template with the templateName.
	 */
	@DELETE
	@Path("{templateName}")
	@RequiresNoPermission(description = "The user must either have a global permission to view and edit all dashboards" +
			"/templates, or be the owner of the specific template.")
	@Operation(summary = "Delete dashboard template", description = "Deletes the dashboard template identified by the "
			+ "given name.", tags = "Dashboards", responses = {
			@ApiResponse(responseCode = "404", description = "Template with given name could not be found.")
	})
	public void deleteDashboardTemplate(
			@Parameter(description = "Name of the template to delete") @PathParam("templateName") String templateName)
			throws StorageException {
		DashboardTemplateDescriptor dashboardTemplateDescriptor;
		try {
			// If loading throws AssertionError, the fallback below still validates the raw path
			// name and checks ownership, then removes the index entry under that name without
			// calling deleteElement.
			dashboardTemplateDescriptor = getElementWithExistsCheck(templateName);
		} catch (AssertionError e) {
			// The template could not be loaded, so the raw index entry is removed directly
			checkPermission(templateName);
			removeDashboardTemplate(templateName);
			return;
		}
		// On the normal path, the check uses the qualified name taken from the loaded descriptor.
		checkPermission(dashboardTemplateDescriptor.getQualifiedName());
		deleteElement(dashboardTemplateDescriptor);
	}

	/** Exports the dashboard template with the given name as a .tstemplate file. */
	@GET
	@Path("{templateName}/export")
	@RequiresNoPermission
	@Operation(summary = "Get a dashboard template", description = "Performs an export of a dashboard template. " +
			"Returns the template as a .tstemplate file.", tags = "Dashboards", responses = {
			@ApiResponse(responseCode = "404", description = "No dashboard template of given name found."),
			@ApiResponse(responseCode = "400", description = "Template name does not contain a slash (wrong format)."),
			@ApiResponse(responseCode = "200", description = "Returns a file containing the dashboard template " +
					"within Melnevo Version Container.", content = @Content(mediaType = "text/xml", schema =
			@Schema(implementation = MelnevoVersionContainer.class)))
	})
	public Response exportTemplate(@Parameter(description = "Contains the name of the dashboard template") @PathParam("templateName") String templateName)
			throws NotFoundException, IOException, StorageException {
		// Only names containing a slash are accepted: "team/overview" passes, while "overview"
		// gets a 400 before any storage access.
		if (!templateName.contains("/")) {
			throw new BadRequestException("Expected qualified template name");
		}
		return DashboardImportExportUtils.exportDashboardTemplate(templateName, getGlobalStorageSystem());
	}

	@Override
	protected void updateElement(DashboardTemplateDescriptor oldElement, DashboardTemplateDescriptor newElement)
			throws StorageException {

		String oldQualifiedName = oldElement.getQualifiedName();

		// The old entry is removed first so that a rename leaves no stale entry under the previous
		// key; an empty old name skips the removal. When the old and new names are equal, the
		// remove followed by setValue simply rewrites the entry.
		if (!oldQualifiedName.isEmpty()) {
			removeDashboardTemplate(oldQualifiedName);
		}

		DashboardTemplateIndex dashboardTemplateIndex = openGlobalIndex(DashboardTemplateIndex.class);
		// The owner is carried over from the stored template, so an update body cannot change
		// ownership.
		newElement.owner = oldElement.owner;
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);
		// The project index is needed so that project IDs can be mapped to their names for the
		// title placeholders.
		newElement.setDescriptor(insertProjectPlaceholders(projectIndex, newElement.getDescriptor()));
		dashboardTemplateIndex.setValue(newElement.getQualifiedName(), newElement);
	}

	@Override
	protected void createElement(DashboardTemplateDescriptor newElement) throws StorageException {
		DashboardTemplateIndex dashboardTemplateIndex = openGlobalIndex(DashboardTemplateIndex.class);

		// The owner is set to the current user, overriding whatever owner the request body
		// carried.
		newElement.owner = getUser().getUsername();
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);
		newElement.setDescriptor(insertProjectPlaceholders(projectIndex, newElement.getDescriptor()));
		dashboardTemplateIndex.setValue(newElement.getQualifiedName(), newElement);
	}

	@Override
	protected DashboardTemplateDescriptor getElement(String templateName) throws StorageException {
		DashboardTemplateIndex dashboardTemplateIndex = openGlobalIndex(DashboardTemplateIndex.class);

		DashboardTemplateDescriptor template = dashboardTemplateIndex.getValue(templateName);
		
		// Returns null for an unknown name; otherwise it returns a wrapper that resolves user
		// aliases for the caller.
		if (template != null) {
			return new UserResolvedDashboardTemplateDescriptor(template, UserAliasLookup.createInstance(getGlobalStorageSystem()));
		}
		return null;
	}

	@Override
	protected List<String> listElementNames() {
		return Collections.emptyList();
	}

	@Override
	protected void deleteElement(DashboardTemplateDescriptor dashboardTemplateDescriptor) throws StorageException {
		String qualifiedName = dashboardTemplateDescriptor.getQualifiedName();
		removeDashboardTemplate(qualifiedName);
	}

	/**
	 * Shared by deleteElement, updateElement and the delete fallback; it removes only the index
	 * entry under the exact qualified name.
	 */
	private void removeDashboardTemplate(String qualifiedName) throws StorageException {
		DashboardTemplateIndex dashboardTemplateIndex = openGlobalIndex(DashboardTemplateIndex.class);
		dashboardTemplateIndex.removeValue(qualifiedName);
	}

	@Override
	protected void createPermissions(DashboardTemplateDescriptor newElement) {
		// No permissions specifically related to dashboards.
	}

	@Override
	protected void deletePermissions(DashboardTemplateDescriptor elementToDelete) {
		// No permissions specifically related to dashboards.
	}

	/**
	 * If the user tries to modify or create a dashboard, its name must be valid and they must either be the owner or
	 * have {@link EGlobalPermission#ADMIN_DASHBOARDS}.
	 */
	private void checkPermission(String dashboardTemplateName) throws StorageException {
		DashboardTemplateIndex dashboardTemplateIndex = openGlobalIndex(DashboardTemplateIndex.class);
		// Name validation runs before the admin shortcut, so an invalid name is refused even for
		// admins.
		DashboardService.checkDashboardName(dashboardTemplateName);
		if (getPermissions().hasGlobalPermission(EGlobalPermission.ADMIN_DASHBOARDS)) {
			return;
		}
		// A name with no stored entry passes for any user, which is what lets ordinary users
		// create templates; only an existing entry whose owner differs from the caller's username
		// is forbidden.
		DashboardTemplateDescriptor existingElement = dashboardTemplateIndex.getValue(dashboardTemplateName);
		if (existingElement != null && !existingElement.owner.equals(getUser().getUsername())) {
			throw new ForbiddenException(
					"User " + getUser() + " is not owner of template " + existingElement.name);
		}
	}

	/**
	 * Inserts a placeholder <PROJECT> instead of every used project (JSON property "project") and a placeholder
	 * <PATH> instead of every used path (JSON property "path").
	 * Also replaces the project IDs in widget titles with <PROJECT> and the project names (if found) with
	 * <PROJECT_NAME>.
	 */

	static JsonNode insertProjectPlaceholders(ProjectIndex projectIndex, JsonNode originalDashboardDescription) throws StorageException {

		// Titles must be rewritten first, because that step reads the project IDs from the
		// "project" fields, which the next line overwrites with <PROJECT>.
		String newDashboardDescription = insertProjectNameAndIdPlaceholdersInWidgetTitles(projectIndex, JsonUtils.serializeToJSON(originalDashboardDescription));
		// The lazy group 2 stops at the next quote, so "project": "alpha" becomes "project":
		// "<PROJECT>", with groups 1 and 3 kept as they are.
		newDashboardDescription = newDashboardDescription.replaceAll(
				JSON_PROJECT_PATTERN, "$1<PROJECT>$3");

		try {
			// "path" values are replaced the same way, for example "path": "src/main" becomes
			// "path": "<PATH>". The rewritten text is then parsed back into a JsonNode.
			return JsonUtils.deserializeFromJson(newDashboardDescription.replaceAll(JSON_PATH_PATTERN, "$1<PATH>$3"));
		} catch (JsonSerializationException e) {
			// This cannot happen if the replaceAll operations do not corrupt the JSON-syntax.
			CCSMAssert.fail("Template replacements should preserve validity of JSON: " + e.getMessage());
		}

		return null;
	}

	/**
	 * Replaces the IDs of all used projects in the widget titles (JSON field "Title") with <PROJECT> and their
	 * names with <PROJECT_NAME>.
	 */
	private static String insertProjectNameAndIdPlaceholdersInWidgetTitles(ProjectIndex projectIndex,
																		   String description) throws StorageException {
		// A StringBuilder lets the matchers run over text that is edited in place.
		StringBuilder descriptionBuilder = new StringBuilder(description);
		Matcher projectParameterMatcher = Pattern.compile(JSON_PROJECT_PATTERN).matcher(descriptionBuilder);
		Set<PublicProjectId> projectIds = new HashSet<>();

		// All distinct project IDs in the whole document are gathered before any title is touched,
		// so every title is checked against every project, not only against its own widget's
		// project.
		while (projectParameterMatcher.find()) {
			PublicProjectId projectId = new PublicProjectId(projectParameterMatcher.group(2));
			projectIds.add(projectId);
		}

		// The title pattern is case-sensitive and expects the colon directly after "Title".
		Matcher titleMatcher = JSON_TITLE_PATTERN.matcher(descriptionBuilder);

		// Each replacement leaves the matcher re-positioned on the same, edited title, so the next
		// find continues after it.
		while (titleMatcher.find()) {
			for (PublicProjectId projectId : projectIds) {
				performPlaceholderReplacementInTitleForProject(projectIndex, descriptionBuilder, titleMatcher, projectId);
			}
		}

		return descriptionBuilder.toString();
	}

	private static void performPlaceholderReplacementInTitleForProject(ProjectIndex projectIndex,
																	   StringBuilder descriptionBuilder, Matcher titleMatcher,
																	   PublicProjectId projectId) throws StorageException {
		//Replace occurrences for the ID
		performPlaceholderReplacementOnCurrentMatch(titleMatcher, descriptionBuilder, projectId.toString(),
				"<PROJECT>");

		//Replace occurrences for the current name
		Optional<ProjectInfo> projectInfo = projectIndex.tryResolveProject(projectId);

		// The name is replaced only when the ID resolves, while the ID replacement always runs.
		// Example: with ID "alpha" and name "Alpha Web", the title "alpha: Alpha Web findings"
		// first becomes "<PROJECT>: Alpha Web findings" (the replacement is case-sensitive) and
		// then "<PROJECT>: <PROJECT_NAME> findings".
		if (projectInfo.isPresent()) {
			String projectName = projectInfo.get().getName();
			performPlaceholderReplacementOnCurrentMatch(titleMatcher, descriptionBuilder, projectName,
					"<PROJECT_NAME>");
		}
	}

	private static void performPlaceholderReplacementOnCurrentMatch(Matcher matcher, StringBuilder descriptionBuilder,
																	String replacer, String replacement) {
		int start = matcher.start();
		// The replacement is literal rather than a regex and hits every occurrence inside the
		// whole matched text. Example: a match spanning 40 to 62 that gains four characters is
		// replaced in the builder, and find(40) then re-matches it as 40 to 66.
		descriptionBuilder.replace(start, matcher.end(), matcher.group().replace(replacer, replacement));
		// Re-match at the same position so the matcher's bounds reflect the changed builder length.
		matcher.find(start);
	}
}
