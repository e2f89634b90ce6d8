/*
 * Serves the current license, where it was loaded from and its error list to administrative
 * callers, optionally reloading first. When a reload is requested, the license manager reloads and
 * the default analysis profiles are recreated in global storage before any state is read. The
 * three values are then copied into a LicenseInfo, whose fields carry fixed JSON names.
 */
package org.solmerio.engine.service.license;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.index.configuration.AnalysisProfileUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.license.License;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Returns license information. */
@Path("api/license-info")
public class LicenseInfoService extends ApiBase {

	/** {@link LicenseInfo} to return. */
	@ExportToTypeScript
	public static class LicenseInfo {
		/** Information about the license provided. */
		@JsonProperty("license")
		public @Nullable License license;

		/** License file location. */
		@JsonProperty("licenseLocation")
		public @Nullable String licenseLocation;

		/** List of errors in the given license. */
		@JsonProperty("errors")
		public ArrayList<String> errors;

		/** Constructor. Creates copies of all received collections. */
		public LicenseInfo(@Nullable License license, @Nullable String licenseLocation, List<String> errors) {
			// License and location are stored as given and may be null; only the error list is
			// copied.
			this.license = license;
			this.licenseLocation = licenseLocation;
			// A null error list would throw NullPointerException here, because the ArrayList copy
			// constructor requires a collection.
			this.errors = new ArrayList<>(errors);
		}
	}

	/** Returns the current license info. */
	@GET
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Returns information about the license.", description = "Returns license information. If the reload parameter is set this reloads the license and logs any errors into the service log.", tags = {
			"License" })
	public LicenseInfo getLicenseInfo(
			@Parameter(description = "Reload license information") @QueryParam("reload") boolean isReloadLicense) {
		LicenseManager licenseManager = LicenseManager.getInstance();
		if (isReloadLicense) {
			// Profiles are recreated only after the reload and only when reload is set, so a plain
			// read does no profile work.
			licenseManager.reloadLicense();
			try {
				AnalysisProfileUtils.createDefaultAnalysisProfiles(getGlobalStorageSystem());
			} catch (StorageException | MigrationException e) {
				// A storage or migration failure becomes an HTTP 500; the reload has already run
				// by then and is not undone, but no license info is returned.
				throw new InternalServerErrorException("Error creating default analysis profiles: " + e, e);
			}
		}
		// The getters run after any reload, so the response reflects the reloaded license and its
		// errors.
		return new LicenseInfo(licenseManager.getLicense(), licenseManager.getLicenseLocation(),
				licenseManager.getErrors());
	}
}
