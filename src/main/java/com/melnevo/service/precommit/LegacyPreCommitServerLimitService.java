package com.melnevo.service.precommit;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.api.versioning.LegacyApi;
import org.solmerio.engine.service.shared.data.PreCommitServerLimits;

/**
 * This service returns the {@link PreCommitServerLimits} of the current server.
 *
 * This class is exposed in the public api via the {@link PreCommitServerLimitService}, to which it delegates.
 */
@Hidden
@LegacyApi
@Path("pre-commit-server-limits")
public class LegacyPreCommitServerLimitService extends ApiBase {

	/**
	 * Injected by JAX-RS; used to obtain the delegate service with its own injected fields
	 * populated.
	 */
	@Context
	private ResourceContext resourceContext;

	/**
	 * Open to callers without any permission.
	 */
	@GET
	@RequiresNoPermission
	@Operation(summary = "Get pre-commit server limits",
			description = "Returns the configured limits for pre-commit analysis (file count, file size, etc.).",
			tags = { "Pre-Commit" })
	public PreCommitServerLimits getPreCommitServerLimits() throws StorageException {
		// The delegate is taken from the resource context rather than constructed, so its injected
		// context is set up.
		return resourceContext.getResource(PreCommitServerLimitService.class).getPreCommitServerLimits();
	}

}
