/*
 * Groups files under a path by a SHA-256 hash of their text, optionally with all whitespace
 * removed, so files with equal content share a group. getFiles stores the history option and the
 * whitespace flag in fields before handing off to the base pipeline, which then calls back into
 * groupPaths. computeHash and fetchCode read those fields, so they must be set first.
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

import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.resource.ResourceServiceUtils;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Service to retrieve a list of files with an identical content.
 */
@Path("api/projects/{project}/audit/files-with-identical-content/{uniformPath: .*}")
public class FilesWithIdenticalContentService extends FilesWithIdenticalPropertyServiceBase {

	/** Query param name for ignoreWhitespaces parameter. */
	private static final String PARAM_NAME_IGNORE_WHITESPACES = "ignoreWhitespaces";

	/**
	 * Set per request by getFiles and read by computeHash; it decides whether whitespace is
	 * stripped before hashing.
	 */
	private boolean isIgnoreWhitespaces;

	/**
	 * Set per request by getFiles. It opens the code index in groupPaths and the content index for
	 * non-code files in fetchCode.
	 */
	private HistoryAccessOption historyAccessOption;

	/** Retrieves files with an identical content. */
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
			String regexFilter,
			@QueryParam(PARAM_NAME_IGNORE_WHITESPACES)
			boolean isIgnoreWhitespaces) throws StorageException {
		// Must run before the base call below, because groupPaths and fetchCode read these fields
		// rather than parameters.
		this.historyAccessOption = determineHistoryOption(commit);
		this.isIgnoreWhitespaces = isIgnoreWhitespaces;
		return findFilesWithIdenticalProperties(regexFilter, historyAccessOption, uniformPath);
	}

	@Override
	protected Map<String, Set<UniformPath>> groupPaths(List<UniformPath> uniformPaths)
			throws StorageException {
		Map<String, Set<UniformPath>> uniformPathsByContentHash = new HashMap<>();
		// Opened once and shared by all code paths; non-code paths get their own index in
		// fetchCode.
		TokenElementIndex tokenElementIndex = IndexUtils
				.openTokenElementIndex(getProjectStorageSystem(), this.historyAccessOption);
		for (UniformPath path : uniformPaths) {
			String hashValue = computeHash(path, tokenElementIndex);
			// Paths with equal hashes land in the same set; the base later drops sets with fewer
			// than two paths.
			uniformPathsByContentHash
					.computeIfAbsent(hashValue, (x) -> new HashSet<>())
					.add(path);
		}
		return uniformPathsByContentHash;
	}

	/** Computes the hash for the file with the given path. */
	protected String computeHash(UniformPath path, TokenElementIndex tokenElementIndexForCode) throws StorageException {
		String content = fetchCode(path, tokenElementIndexForCode);
		return computeHash(content, isIgnoreWhitespaces);
	}

	/** Computes the hash for the given text. */
	protected static String computeHash(String content, boolean isIgnoreWhitespaces) {
		if (isIgnoreWhitespaces) {
			// With the flag on, texts that differ only in spaces, tabs or line breaks hash
			// equally, so "a = b;" and "a=b;" end up in one group.
			content = StringUtils.removeWhitespace(content);
		}
		// The returned string is the map key and later the FileGroup name: the "SHA-256-" prefix
		// followed by the digest of the possibly stripped text.
		return "SHA-256-" + Digester.createSHA256Digest(content);
	}

	/** Fetches the code for the file with the given {@link UniformPath}. */
	protected String fetchCode(UniformPath path, TokenElementIndex tokenElementIndexForCode) throws StorageException {
		TokenElementIndex elementIndexToUse = tokenElementIndexForCode;
		// Only code paths are read from the shared index; other files are read from a content
		// index opened for that path on each call.
		if (!path.isCodePath()) {
			elementIndexToUse = ResourceServiceUtils.openContentIndex(path, historyAccessOption,
					getProjectStorageSystem());
		}
		TokenElementInfo tokenElementInfo = elementIndexToUse.getValue(path);
		return tokenElementInfo.getText();
	}
}
