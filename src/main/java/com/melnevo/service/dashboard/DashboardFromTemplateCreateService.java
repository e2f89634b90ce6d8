/*
 * Handles a POST that builds a new dashboard from a stored template. The endpoint opens the
 * dashboard and template indexes and passes them to importTemplate. importTemplate looks up the
 * template and fills a fresh descriptor with name, author, owner and comment. It then calls
 * setJsonString to substitute placeholders in the template JSON, rejects a name clash unless
 * overwrite is set, and stores the result. The <PROJECT>, <PROJECT_NAME> and <PATH> placeholders
 * are replaced as plain text, with the two string values JSON-escaped so the result still parses.
 * The caller receives the qualified name of the stored dashboard.
 */
package com.melnevo.service.dashboard;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.melnevo.index.dashboard.DashboardDescriptor;
import com.melnevo.index.dashboard.DashboardIndex;
import com.melnevo.index.dashboard.DashboardUtils;
import com.melnevo.index.dashboard.ProjectDashboardsMappingIndex;
import com.melnevo.index.dashboard.templates.DashboardTemplateDescriptor;
import com.melnevo.index.dashboard.templates.DashboardTemplateIndex;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.Objects;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/** This creates a dashboard from the template. */
@Path("api/dashboards/from-template")
public class DashboardFromTemplateCreateService extends ApiBase {

	/** Creates a dashboard from a template. */
	@POST
	@RequiresNoPermission
	@Operation(summary = "Create dashboard from template", description = "Creates a dashboard from a template. Returns the qualified name of the created dashboard.", tags = "Dashboards", responses = {
			@ApiResponse(responseCode = "400", description = "The dashboard already exists and the overwrite parameter is false."),
			@ApiResponse(responseCode = "404", description = "Dashboard template with provided name not found") })
	@Produces({ MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON })
	public String createDashboardFromTemplate(
			@BeanParam DashboardFromTemplateCreateServiceQueryOptions parameters) throws StorageException {
		// Only the two indexes needed for lookup are opened here; importTemplate opens the
		// project-mapping index itself just before storing.
		DashboardIndex dashboardIndex = openGlobalIndex(DashboardIndex.class);
		DashboardTemplateIndex templateIndex = openGlobalIndex(DashboardTemplateIndex.class);
		return importTemplate(parameters, dashboardIndex, templateIndex);
	}

	private String importTemplate(DashboardFromTemplateCreateServiceQueryOptions parameters,
			DashboardIndex dashboardIndex, DashboardTemplateIndex templateIndex) throws StorageException {
		String templateName = parameters.getTemplateName();
		// An unknown template name yields null here and is turned into a 404 below, before any
		// descriptor is built.
		DashboardTemplateDescriptor templateDescriptor = templateIndex.getValue(templateName);
		if (templateDescriptor == null) {
			throw new NotFoundException("No such dashboard template: " + templateName);
		}
		DashboardDescriptor descriptor = new DashboardDescriptor();
		descriptor.name = parameters.getDashboardName();
		// Author and owner are both taken from the calling user, so a template-created dashboard
		// always belongs to whoever requested it.
		descriptor.author = getUser().getUsername();
		descriptor.owner = getUser().getUsername();
		descriptor.comment = "Created from template '" + templateName + "'";

		// The project is resolved and the descriptor content filled before the existence check and
		// the store.
		setJsonString(parameters, templateDescriptor, descriptor);

		String qualifiedName = descriptor.getQualifiedName();
		// With overwrite left false, an existing dashboard of the same qualified name gives 400;
		// with overwrite true the check is skipped and the store below proceeds.
		if (!parameters.isOverwrite() && dashboardIndex.getDashboard(qualifiedName) != null) {
			throw new BadRequestException(
					"Dashboard with name " + qualifiedName + " already exists. Set "
							+ "the overwrite parameter to true to overwrite the existing dashboard.");
		}

		ProjectDashboardsMappingIndex projectDashboardsMappingIndex = openGlobalIndex(
				ProjectDashboardsMappingIndex.class);
		// Null is passed where DashboardService.updateElement passes the existing descriptor.
		DashboardUtils.storeDashboardInIndexes(qualifiedName, descriptor, dashboardIndex, projectDashboardsMappingIndex,
				null);
		return qualifiedName;
	}

	private void setJsonString(DashboardFromTemplateCreateServiceQueryOptions parameters,
			DashboardTemplateDescriptor templateDescriptor, DashboardDescriptor descriptor) throws StorageException {
		PublicProjectId projectId = parameters.getProjectId();
		String path = parameters.getPath();
		// The project's display name is looked up through the global project index to fill
		// <PROJECT_NAME>.
		String projectName = openGlobalIndex(ProjectIndex.class).resolveProject(projectId).getName();

		// Replacing <PROJECT> first does not touch <PROJECT_NAME>, because there "<PROJECT" is
		// followed by "_" rather than ">". The name is escaped, the id string is inserted as is.
		String newDescriptor = templateDescriptor.getDescriptorAsJson()
				.replace("<PROJECT>", projectId.toString())
				.replace("<PROJECT_NAME>", escapeJsonString(projectName));
		// A missing path parameter becomes the empty string, so each <PATH> placeholder is simply
		// removed.
		newDescriptor = newDescriptor.replace("<PATH>", escapeJsonString(Objects.requireNonNullElse(path, "")));

		try {
			// The substituted text is parsed back into an object and stored as the dashboard's
			// descriptor content.
			descriptor.setDescriptor(JsonUtils.deserializeFromJson(newDescriptor));
		} catch (JsonSerializationException e) {
			// Escaped substitutions are expected to keep the template's JSON valid, so a parse
			// failure is reported as an assertion failure with the parser message.
			CCSMAssert.fail("Template replacements should preserve validity of JSON: " + e.getMessage());
		}
	}

	/** Escapes the given value for use inside a JSON string literal. */
	private static String escapeJsonString(String value) {
		// Jackson's quoteAsString escapes without adding surrounding quotes, e.g. a"b becomes
		// a\"b, which fits inside an existing string literal in the template.
		return String.valueOf(JsonStringEncoder.getInstance().quoteAsString(value));
	}

}
