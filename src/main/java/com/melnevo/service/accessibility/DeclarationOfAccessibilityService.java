/*
 * Serves a Markdown declaration of accessibility, read from a configuration file, without
 * requiring login. One static holder reads the file when the class is initialised and caches the
 * result, including its absence, as an Optional. A request with force-reload makes the holder
 * re-read the file before answering. A missing or unreadable file both produce an empty value,
 * which the endpoint turns into a 204 response.
 */
package com.melnevo.service.accessibility;

import com.google.common.annotations.VisibleForTesting;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.configuration.MelnevoInstallationUtils;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authentication.RequiresNoLogin;
import org.solmerio.engine.service.api.doc.EServiceType;
import org.solmerio.engine.service.api.doc.ServiceType;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * API controller for the Declaration of accessibility configured for this installation.
 */
@ServiceType(EServiceType.API)
@Path("api/accessibility")
public class DeclarationOfAccessibilityService extends ApiBase {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String DECLARATION_OF_ACCESSIBILITY_FILE_NAME = "declaration_of_accessibility.md";

	/**
	 * Because this holder is static, the cache is shared by every resource instance and every
	 * request. Creating it during class initialisation triggers the first file read.
	 */
	private static final DeclarationHolder DECLARATION_HOLDER = new DeclarationHolder();

	@Operation(summary = "Get the declaration of accessibility", description = "Returns the declaration of accessibility as found in the configuration directory (file name: '"
			+ DECLARATION_OF_ACCESSIBILITY_FILE_NAME + "')."
			+ " To avoid unnecessary IO lookups, the declaration (or non-existent declaration) is locally cached until"
			+ " a reload is forced.", tags = { "Miscellaneous" })
	@ApiResponses({
			@ApiResponse(responseCode = "200", description = "Contains the configured declaration of accessibility"),
			@ApiResponse(responseCode = "204", description = "No declaration of accessibility is present") })
	@GET
	@Path("declaration")
	@RequiresNoLogin
	@Produces("text/markdown")
	public Response getDeclarationOfAccessibility(
			@Parameter(description = "Whether a reload should be forced.") @QueryParam("force-reload") boolean forceReload) {
		// A present value becomes a 200 response with the Markdown as its body. An empty value
		// becomes a 204 response with no body.
		return DECLARATION_HOLDER.getDeclarationOfAccessibility(forceReload)
				.map(Response::ok).orElseGet(Response::noContent).build();
	}

	/**
	 * Manually sets the cached declaration value.
	 * <p>This method is only intended for tests.</p>
	 */
	@VisibleForTesting
	static void setCachedDeclarationValue(String value) {
		// Passing null empties the cache, so later requests return 204 until a forced reload reads
		// the file again.
		DECLARATION_HOLDER.setLoadedValue(value);
	}

	/** Container to hold the value and isolate state. */
	private static class DeclarationHolder {

		/**
		 * The constructor always fills this field, so an empty value means the file was missing or
		 * unreadable, never that it has not been loaded yet.
		 */
		private Optional<String> loadedValue;

		/** Loads the declaration initially. */
		private DeclarationHolder() {
			loadedValue = loadDeclarationOfAccessibility();
		}

		/** Returns the cached declaration of accessibility, reloading it first if forced. */
		public Optional<String> getDeclarationOfAccessibility(boolean forceReload) {
			// Without forceReload no IO happens at all. A changed or newly added file is therefore
			// only seen after a forced reload.
			if (forceReload) {
				loadedValue = loadDeclarationOfAccessibility();
			}
			return loadedValue;
		}

		/**
		 * Manually sets the cached declaration value.
		 * <p>This method is only intended for tests.</p>
		 */
		@VisibleForTesting
		void setLoadedValue(String loadedValue) {
			this.loadedValue = Optional.ofNullable(loadedValue);
		}

		private static Optional<String> loadDeclarationOfAccessibility() {
			// The file is looked up by its fixed name through the installation utilities, which is
			// the configuration directory described in the operation's documentation.
			Optional<File> file = MelnevoInstallationUtils.locateConfigFile(DECLARATION_OF_ACCESSIBILITY_FILE_NAME);
			if (file.isPresent()) {
				try {
					return Optional.of(FileSystemUtils.readFileUTF8(file.get()));
				} catch (IOException e) {
					// The read failure is logged and not propagated, so the endpoint answers 204
					// instead of an error, and the empty result is cached like a missing file.
					LOGGER.warn("Failed to read declaration of accessibility", e);
					return Optional.empty();
				}
			}
			return Optional.empty();
		}
	}
}
