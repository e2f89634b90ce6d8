/*
 * Serves two endpoints that need no login for a Jira dashboard gadget. One returns an XML
 * descriptor built from a bundled template with the configured base URL filled in. The other
 * returns a bundled PNG thumbnail as raw bytes.
 */
package com.melnevo.service.gadgets;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.options.BaseUrlOption;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authentication.RequiresNoLogin;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;

/** Returns the XML needed for implementing JIRA dashboard gadgets. */
@Path("api/gadgets/jira")
public class JiraGadgetService extends ApiBase {

	/** Returns the dashboard descriptor. */
	@GET
	@Path("dashboard.xml")
	@RequiresNoLogin
	@Operation(summary = "Get the dashboard gadget", description = "Returns the XML descriptor for the dashboard gadget.", tags = "Dashboards", responses = {
			@ApiResponse(responseCode = "400", description = "Must configure base URL before calling this service.")})
	@PublicApi(since = EMelnevoVersion.VERSION_5_8_0)
	@Produces({"application/xml", "text/xml"})
	public byte[] getDashboardGadget() throws StorageException {
		// The base URL is read from global storage on each call, so a later change of the option
		// shows up in the next descriptor without a restart.
		String baseUrl = BaseUrlOption.getBaseUrl(getGlobalStorageSystem());
		// Without a configured base URL the placeholder could not be filled, so the request fails
		// with 400 rather than returning the raw template.
		if (baseUrl == null) {
			throw new BadRequestException("Must configure base URL before calling this service!");
		}

		// The template is a resource stored beside this class and is reloaded on every request.
		String template = Resource.of(JiraGadgetService.class, "jira-dashboard-gadget.xml").getContent();
		// Every occurrence of BASE_URL is replaced with the base URL minus a trailing slash. For
		// example, "host/app/" becomes "host/app", so values with and without the slash give the
		// same descriptor.
		String result = template.replaceAll("BASE_URL", StringUtils.stripSuffix(baseUrl, "/"));
		return StringUtils.stringToBytes(result);
	}

	/** Returns the thumbnail of the dashboard. */
	@GET
	@Path("dashboard-thumbnail.png")
	@RequiresNoLogin
	@Operation(summary = "Get the thumbnail of the Jira dashboard gadget", description = "Returns the thumbnail of the Jira dashboard gadget", tags = {
			"Dashboards"})
	@PublicApi(since = EMelnevoVersion.VERSION_5_8_0)
	@Produces("image/png")
	public byte[] getDashboardThumbnail() {
		// Unlike the descriptor, the thumbnail needs no base URL and is served even before the
		// option is configured.
		return Resource.of(JiraGadgetService.class, "jira-dashboard-thumbnail.png").getAsByteArray();
	}
}
