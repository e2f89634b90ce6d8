/*
 * REST endpoint under api/file-summary that, for callers allowed to access the audit perspective,
 * walks a local folder and returns per-file-type file counts and lines of code, largest line count
 * first. Include and exclude patterns are cleaned before FileSummary applies them. A missing or
 * empty path gives an empty list; a path that is not a directory makes FileSummary throw
 * IOException, which propagates to the caller.
 */
package com.melnevo.service.audit.file_summary;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.io.IOException;
import java.util.List;

import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.EComplexPermission;
import org.solmerio.engine.service.api.authorization.RequiresComplexPermission;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

@Path("api/file-summary")
public class FileSummaryService extends ApiBase {

	@GET
	@RequiresComplexPermission(EComplexPermission.MAY_ACCESS_AUDIT_PERSPECTIVE)
	@Operation(summary = "Get file summary",
			description = "Retrieves the file summary showing the different file types in a given folder on the local file system along with the corresponding number of lines of code.",
			tags = {"Audit"}
	)
	public PairList<String, FileSummary.FileSummaryInfoRecord> getFileSummary(
			@Parameter(description = "The path to a folder in the local file system for which the summary is created.") @QueryParam("path") String path,
			@Parameter(description = "Included files of summary, given as ant pattern. Matching is case insensitive.") @QueryParam("includes") List<String> includes,
			@Parameter(description = "Excluded files of summary, given as ant pattern. Matching is case insensitive.") @QueryParam("excludes") List<String> excludes
	) throws IOException {

		// Short-circuits before any file-system access.
		if (StringUtils.isEmpty(path)) {

			return new PairList<>();

		}

		// The constructor walks the folder eagerly, so read errors surface here as IOException.
		FileSummary fileSummary = new FileSummary(path, removeSpaces(includes), removeSpaces(excludes));

		return fileSummary.getLinesOfCodeAndNumberOfFiles();
	}

	/**
	 * Removes entries from the passed list that only consist of whitespace (e.g. tab, space, etc.).
	 *
	 * @param strings A possibly null list of file-pattern non-null strings.
	 * @return The input string list with removed strings that consist of whitespace only.
	 */
	private static List<String> removeSpaces(List<String> strings) {

		// Entries are filtered with the library's emptiness test before trimming, and each kept
		// pattern is trimmed of surrounding whitespace.
		return CollectionUtils.filterAndMap(strings, s -> !StringUtils.isEmpty(s), String::trim);

	}

}
