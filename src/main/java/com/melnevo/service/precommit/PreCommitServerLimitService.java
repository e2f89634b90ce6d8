/*
 * Serves a GET endpoint that needs no permission. It reads the pre-commit limits option from the
 * global server option index and returns it as a PreCommitServerLimits value.
 */
package com.melnevo.service.precommit;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.precommit.PreCommitLimitsOption;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.shared.data.PreCommitServerLimits;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/** Service exposing endpoints for the pre-commit server limits. */
@Path("api/pre-commit/server-limits")
public class PreCommitServerLimitService extends ApiBase {

	/**
	 * Returns the server limits for the pre-commit functionality
	 */
	@GET
	@RequiresNoPermission
	@Operation(summary = "Get pre-commit server limits", description = "Returns the configured limits for pre-commit analysis (file count, file size, etc.).", tags = "Pre-Commit")
	@PublicApi(since = EMelnevoVersion.VERSION_5_6_0)
	public PreCommitServerLimits getPreCommitServerLimits() throws StorageException {
		// The limits come from the global storage system rather than from a per-project index.
		ServerOptionIndex serverOptionIndex = getGlobalStorageSystem().openGlobalIndex(ServerOptionIndex.class);
		// The option is looked up under the key "precommit.limit.options" and read as a
		// PreCommitLimitsOption.
		PreCommitLimitsOption limits = ServerOptionRegistry.getInstance().getServerOption(
				"precommit.limit.options", PreCommitLimitsOption.class, serverOptionIndex);
		// Only fileSize is transformed: it is parsed from its data-size text form. The file count
		// and time limit are passed through unchanged.
		return new PreCommitServerLimits(limits.fileCount, FileSystemUtils.parseDataSize(limits.fileSize),
				limits.timeLimit);
	}
}
