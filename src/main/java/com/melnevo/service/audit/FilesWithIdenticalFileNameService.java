/*
 * Groups files under a path by their last path segment, so files that share a file name in
 * different folders form one group. The grouping needs only the paths, not the file contents.
 */
package com.melnevo.service.audit;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Service to retrieve a list of files with an identical file name.
 */
@Path("api/projects/{project}/audit/files-with-identical-name/{uniformPath: .*}")
public class FilesWithIdenticalFileNameService extends FilesWithIdenticalPropertyServiceBase {

	/** Retrieves files with an identical file name. */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get files with an identical property", description = "Retrieves files.", tags = "Audit")
	public List<FileGroup> getFiles(
			@PathParam("uniformPath")
			UniformPath uniformPath,
			@QueryParam("t")
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.")
			UnresolvedCommitDescriptor commit,
			@QueryParam(FilesWithIdenticalPropertyServiceBase.PARAM_NAME_REGEX_FILTER)
			String regexFilter) throws StorageException {
		// The option goes straight to the base pipeline, and nothing is stored in fields, because
		// groupPaths reads no index.
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		return findFilesWithIdenticalProperties(regexFilter, historyAccessOption, uniformPath);
	}

	@Override
	protected Map<String, Set<UniformPath>> groupPaths(List<UniformPath> uniformPaths) {
		Map<String, Set<UniformPath>> result = new HashMap<>();
		for (UniformPath path : uniformPaths) {
			// For example, "src/a/Util.java" and "test/b/Util.java" both yield "Util.java". Names
			// are compared as exact strings, so "util.java" would form a separate group.
			String fileName = path.getLastSegment();
			// Each name maps to a set, and the base later removes names with only one path,
			// leaving only repeated names.
			result.computeIfAbsent(fileName, (x) -> new HashSet<>()).add(path);
		}
		return result;
	}
}
