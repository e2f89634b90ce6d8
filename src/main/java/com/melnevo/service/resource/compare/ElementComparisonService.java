/*
 * Compares two elements, each given as "{project}/{uniformPath}" with an optional "#@#{commit}"
 * suffix, and returns a list of diff descriptions. fetchElement parses each path and checks read
 * permission on the project. It then opens the project's token element index at the head of the
 * default branch or at the resolved commit, and substitutes a text placeholder when the element is
 * absent. The project name "_local_" instead reads a file from the server's disk, which requires
 * administrative access and an audit license. getDiffs picks a normalizing diff, a region diff, or
 * three line-based diffs plus a token-based one.
 */
package com.melnevo.service.resource.compare;

import eu.galriro.check.framework.scanner.ELanguage;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.diff.NormalizedDiffElement;
import org.solmerio.engine.index.diff.NormalizingDiffer;
import org.solmerio.engine.index.diff.TokenBasedDiffer;
import org.solmerio.engine.index.license.License;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.api.util.UnresolvedCommitDescriptorUtils;
import org.solmerio.engine.service.core.IMelnevoServiceInfo;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.lib.commons.diff.DiffDescription;
import org.solmerio.lib.commons.diff.LineBasedDiffer;
import org.solmerio.lib.commons.diff.RegionDiffer;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Returns all relevant diffs of two elements
 */
@Path("api/compare-elements")
public class ElementComparisonService extends ApiBase {

	/**
	 * In the shown code this is used only to log token-based diff failures.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * This is the "magic" project name in a path that enables local file system access.
	 */
	private static final String LOCAL_DISK_ACCESS_MARKER = "_local_";

	/**
	 * Example: "proj/src/A.java#@#main:1000" gives group 1 "proj", group 2 "src/A.java" and group
	 * 3 "main:1000". The lazy first group stops at the first slash, so a project name cannot
	 * contain '/' while the uniform path can. The second group ends at the first "#@#". Without a
	 * suffix, group 3 is null.
	 */
	private static final Pattern FULL_PATH_PATTERN = Pattern.compile("^(.+?)/(.+?)(?:#@#(.+))?$");

	/**
	 * Compares the two elements and returns the list of diffs.
	 */
	@Operation(summary = "Get diffs for two files", description = "Compares two elements with each other. The elements are given via a full path including project and uniform path and (optionally) the commit separated by '#@#'", tags = {
			"Project", "Source Code" })
	@GET
	@RequiresNoPermission(description = "Requires read permissions on the projects containing the files to be compared")
	public List<DiffDescription> getDiffs(
			@QueryParam("left") @Parameter(description = "The full path of the left element of the comparison. Notation: {project}/{uniformPath}#@#{commit}", required = true) String leftPath,

			@QueryParam("right") @Parameter(description = "The full path of the right element of the comparison. Notation: {project}/{uniformPath}#@#{commit}", required = true) String rightPath,

			@QueryParam("region") @Parameter(description = "An optional explicit region to focus on. "
					+ "This can be used, e.g., to highlight differences in a clone. The format of this "
					+ "region is 'leftStart-leftEnd:rightStart-rightEnd', e.g. '45-67:22-43'.") String region,

			@QueryParam("normalized") @Parameter(description = "A boolean parameter which "
					+ "decides whether or not the comparison should be made by using the normalized " + "codes.") boolean normalized
	) throws StorageException {

		// Both elements are fetched before any diff, so a malformed, forbidden or unreadable path
		// fails the whole request with no partial result.
		TokenElementInfo leftElement = fetchElement(leftPath, serviceInfo);
		TokenElementInfo rightElement = fetchElement(rightPath, serviceInfo);
		// Case counts in the token diff as soon as either side's language is case sensitive.
		boolean isCaseSensitive = leftElement.getLanguage().isCaseSensitive()
				|| rightElement.getLanguage().isCaseSensitive();

		List<DiffDescription> diffs = new ArrayList<>();

		// normalized takes precedence and region is then ignored; both of these branches return a
		// list with exactly one entry.
		if (normalized) {
			NormalizedDiffElement left = new NormalizedDiffElement(leftElement);
			NormalizedDiffElement right = new NormalizedDiffElement(rightElement);
			diffs.add(new NormalizingDiffer().performDiff(left, right));
		} else if (region != null) {
			// The region text is parsed by RegionDiffer, in the format
			// "leftStart-leftEnd:rightStart-rightEnd" documented on the parameter.
			diffs.add(new RegionDiffer(region).performDiff(leftElement.getText(), rightElement.getText()));
		} else {
			// The three line-based variants differ only in their constructor flags and appear in
			// the list in the order they are added here.
			diffs.add(new LineBasedDiffer(false).performDiff(leftElement.getText(), rightElement.getText()));
			diffs.add(new LineBasedDiffer(true).performDiff(leftElement.getText(), rightElement.getText()));
			diffs.add(new LineBasedDiffer(false, true).performDiff(leftElement.getText(), rightElement.getText()));
			// Only ArrayIndexOutOfBoundsException is caught, so other exceptions from the token
			// diff still fail the request. When the token diff fails, the list has three entries
			// instead of four.
			try {
				diffs.add(new TokenBasedDiffer(isCaseSensitive).performDiff(leftElement, rightElement));
			} catch (ArrayIndexOutOfBoundsException e) {
				// A failing token-based diff is logged; the other diffs are still returned.
				LOGGER.error("Error in TokenBasedDiffer: ", e);
			}
		}
		return diffs;
	}

	/**
	 * Retrieves the element with the given path from its containing project.
	 */
	/* package */ static TokenElementInfo fetchElement(String path, IMelnevoServiceInfo serviceInfo)
			throws StorageException {
		// matches() requires the whole string to fit the pattern, not just a prefix.
		Matcher matcher = FULL_PATH_PATTERN.matcher(path);

		if (!matcher.matches()) {
			throw new BadRequestException("Could not parse path: " + path);
		}
		PublicProjectId projectId = new PublicProjectId(matcher.group(1));
		String uniformPath = matcher.group(2);
		String extendedTimestamp = matcher.group(3);

		// The marker is checked before any permission or storage lookup, so local paths skip the
		// project read check and any commit suffix. They rely instead on the checks in
		// fetchLocalDiskElement.
		if (LOCAL_DISK_ACCESS_MARKER.equals(projectId.toString())) {
			return fetchLocalDiskElement(uniformPath, serviceInfo);
		}

		// This runs before the storage system is opened, so no project data is read when the check
		// fails.
		serviceInfo.getPermissions().checkReadInProject(projectId);

		ProjectStorageSystem projectStorageSystem = serviceInfo.getIndexLayer()
				.openProjectStorageSystem(projectId);
		HistoryAccessOption historyAccessOption = determineHistoryAccessOption(extendedTimestamp, projectStorageSystem);

		TokenElementIndex contentIndex = IndexUtils.openTokenElementIndex(projectStorageSystem, historyAccessOption);
		TokenElementInfo result = contentIndex.getValue(uniformPath);

		// getDiffs reads the language of both elements without a null check, so this placeholder
		// also keeps the comparison from failing.
		if (result == null) {
			// (Relatively) informative text for the case the element should not exist, instead of
			// displaying nothing.
			return TokenElementInfo.createWithLocalPreprocessing(uniformPath, ELanguage.TEXT,
					"element does not exist for this timestamp");
		}
		return result;
	}

	private static TokenElementInfo fetchLocalDiskElement(String uniformPath, IMelnevoServiceInfo serviceInfo)
			throws BadRequestException {
		// The check runs before the file is touched, so unauthorised callers cannot learn whether
		// a path exists.
		checkLocalFileAccessForAuditXClones(serviceInfo.getPermissions());
		try {
			// The uniform path is used directly as a file-system path, and the language is
			// detected from its extension.
			String text = FileSystemUtils.readFileUTF8(new File(uniformPath));
			return TokenElementInfo.createWithLocalPreprocessing(uniformPath, ELanguage.fromPath(uniformPath), text);
		} catch (IOException e) {
			// Read failures become a 400 response that carries the IOException message.
			throw new BadRequestException("File not found: " + uniformPath + ": " + e.getMessage(), e);
		}
	}

	private static void checkLocalFileAccessForAuditXClones(ServicePermissions servicePermissions) {
		// Make sure that only administrators can actually read local files
		servicePermissions.checkAccessAdministrativeServices();
		// Without a license, access is refused just as with a non-audit license.
		License license = LicenseManager.getInstance().getLicense();
		if (license != null && license.isAudit()) {
			// access is allowed only if an audit license is active.
			return;
		}
		// A caller who passes the administrative check but lacks an audit license gets 403.
		throw new ForbiddenException("This feature needs an audit enabled license!");
	}

	private static HistoryAccessOption determineHistoryAccessOption(String extendedTimestamp,
			ProjectStorageSystem projectStorageSystem) throws BadRequestException, StorageException {
		// The index is opened in both branches, because it supplies both the default branch name
		// and the commit resolution.
		CommitDescriptorIndex commitDescriptorIndex = projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class,
				null);

		if (extendedTimestamp == null) {
			// Without a "#@#" suffix, the element is read at the head of the default branch.
			return HistoryAccessOption.readHead(commitDescriptorIndex.getDefaultBranchName());
		}

		try {
			// The text can be a timestamp, optionally prefixed by a branch name and a colon (for
			// example "main:1000"), and is resolved against this project's commit index.
			CommitDescriptor commit = UnresolvedCommitDescriptorUtils.parseAndResolveCommit(extendedTimestamp,
					() -> commitDescriptorIndex);
			return HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp());

		} catch (NumberFormatException e) {
			throw new BadRequestException("Could not parse timestamp: " + extendedTimestamp);
		}
	}

}
