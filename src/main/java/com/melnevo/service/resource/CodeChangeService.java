/*
 * Serves a REST endpoint that lists the changed line regions of one code file after a baseline.
 * getCodeChanges rejects paths that are neither code nor architecture paths, strips an
 * architecture prefix, resolves the baseline to a timestamp and the optional commit to a history
 * view. It then reads both the file's change regions and its content at that view. Both entries
 * must exist; the change regions are then filtered by the baseline and converted to line regions
 * using the file text.
 */
package com.melnevo.service.resource;

import com.melnevo.index.code_change.ChangeRegion;
import com.melnevo.index.code_change.ChangeRegions;
import com.melnevo.index.code_change.CodeChangeIndex;
import com.melnevo.index.code_change.CodeChangeUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.List;

import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.provider.UnresolvedBaseline;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Provides access to code changes in a project.
 */
@Path("api/projects/{project}/code-changes")
public class CodeChangeService extends ApiBase {

	/**
	 * Returns all changes regions that were marked after a given timestamp, transformed into line regions!
	 */
	@GET
	@Path("{uniformPath}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get code changes", description = "Retrieves information on code changes. " +
			"Returns for all changes after the given baseline the timestamp of the last change in the corresponding region. " +
			"Regions are line-based starting at 1 with both bounds being inclusive.",
			tags = { "Source Code", "Delta" },
			responses = {
					@ApiResponse(responseCode = "400", description = "The uniform path is not a code or architecture path."),
					@ApiResponse(responseCode = "404", description = "The uniform path does not exist.")
			}
	)
	public List<ChangeRegion> getCodeChanges(
			@PathParam("uniformPath") UniformPath uniformPath,
			@Parameter(description = "The baseline name or baseline timestamp. Only changes that happened after this baseline are returned." +
					" If no baseline is given, all changes are reported.")
			@QueryParam("baseline") UnresolvedBaseline baseline,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. "
					+ "This can optionally be prefixed by the name of the branch, followed by a colon. This can be used to get a historic view on the changes.")
			@QueryParam("t") UnresolvedCommitDescriptor endCommit) throws StorageException {
		// Other path kinds are rejected with a 400 before any index is opened.
		if (!uniformPath.isCodePath() && !uniformPath.isArchitecturePath()) {
			throw new BadRequestException("Uniform path must be a code or architecture path!");
		}
		String path = uniformPath.toString();
		// The lookups below use the path without the architecture prefix, so an architecture path
		// and its code path return the same changes.
		if (uniformPath.isArchitecturePath()) {
			path = ArchitectureMetricsUtils.removeArchitecturePathPrefix(path);
		}

		long baselineTimestamp = baseline.resolve(getProjectStorageSystem());
		// Both indexes are opened with this same history option, so the change regions and the
		// file text come from the same point in time.
		HistoryAccessOption historyAccessOption = determineHistoryOption(endCommit);
		TokenElementIndex contentIndex = openProjectIndex(TokenElementIndex.class, "content", historyAccessOption);
		CodeChangeIndex codeChangeIndex = openProjectIndex(CodeChangeIndex.class, historyAccessOption);
		ChangeRegions changes = codeChangeIndex.getValue(path);
		TokenElementInfo elementInfo = contentIndex.getValue(path);
		// A missing entry in either index is reported as 404, since the conversion at the end
		// needs both the change regions and the text.
		if (changes == null || elementInfo == null) {
			throw new NotFoundException("Element with path " + path + " does not exist!");
		}
		return CodeChangeUtils.filterAndConvertToLineRegions(changes, elementInfo.getText(), baselineTimestamp);
	}
}
