/*
 * Lets administrators see what usage data would be collected for a chosen reporting option. The
 * POST handler runs the collector against the index layer and pretty-prints its JSON output. It
 * returns that output, with a fixed target URL, in a DTO exported to TypeScript.
 */
package com.melnevo.service.usage_info;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.usage_data.UsageDataCollector;
import com.melnevo.index.usage_data.UsageDataReportingOption;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Responds to POST requests to preview what data will be sent to the usage service.
 */
@Path("api/usage-data/preview")
public class UsageDataPreviewService extends ApiBase {

	/**
	 * Previews which data would be sent to the usage service.
	 */
	@POST
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Preview of usage data", description = "Returns a preview of the data we collect if you opt-in to provide that data.", tags = "System")
	public UsageDataPreview getUsageDataPreview(@RequestBody UsageDataReportingOption option)
			throws StorageException, JsonSerializationException {
		// This method only collects and formats; it returns the preview to the caller and sends
		// nothing itself.
		String content = new UsageDataCollector(serviceInfo.getIndexLayer()).collect(option);
		return new UsageDataPreview(JsonUtils.prettyPrintJSON(content));
	}

	/** Data transfer object for preview data */
	@ExportToTypeScript
	public static class UsageDataPreview {

		/**
		 * Constant for every instance; Jackson writes it under this name, so the client shows the
		 * destination next to the content.
		 */
		@JsonProperty("targetUrl")
		private final String targetUrl = "https://usage.vendor.example/";

		@JsonProperty("content")
		private final String content;

		/**
		 * Private, so only the enclosing service creates previews.
		 */
		private UsageDataPreview(String content) {
			this.content = content;
		}
	}
}
