/*
 * Finds the findings that come just before and just after a given finding, in the list the client
 * sees under the same filter and sort options. The endpoint builds the full ordered list of
 * finding ids through the base class's retrieval and filtering. It then looks up the requested id
 * and reads its two neighbours, using null where no neighbour exists.
 */
package com.melnevo.service.findings;

import com.melnevo.index.findings.calculation.FindingsFilterSettings;
import com.melnevo.index.findings.calculation.FindingsWithCount;
import com.melnevo.service.dto.PreviousNextSiblings;
import com.melnevo.service.findings.options.FindingSortOptions;
import com.melnevo.service.findings.options.FindingsRequestOptions;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.List;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Service endpoint for the findings siblings (the previous and next finding respecting current filter+sort option
 * combination).
 */
@Path("api/projects/{project}/findings/previousNextSiblings/{finding}")
public class FindingSiblingsService extends ElementFindingsServiceBase {

	/**
	 * Returns the previous and next finding in the list of findings for the given finding.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(
			summary = "Get finding siblings",
			description = "Gets next and prev finding respecting filter and sort options. ",
			tags = "Findings",
			responses = @ApiResponse(responseCode = "400", description = "One of the filter options is invalid."))
	public PreviousNextSiblings getFindingsSiblings(
			@BeanParam FindingsRequestOptions requestOptions, @PathParam("finding") String id)
			throws StorageException {

		List<String> ids = retrieveFilteredAndSortedFindingIds(requestOptions.getUniformPath(),
				requestOptions.getFindingsFilterSettings(), requestOptions.getSortOptions());

		// The position of the requested id in the ordered list is what both neighbours are read
		// relative to.
		int index = ids.indexOf(id);
		// Each neighbour is read separately, so one side can be null while the other is present.
		// For example, the first finding gets a null previous sibling and the second id as its
		// next.
		return new PreviousNextSiblings(get(ids, index - 1), get(ids, index + 1));
	}

	/**
	 * Returns the element at index, or null when index is outside the list. This turns missing
	 * neighbours at either end of the list into nulls instead of errors.
	 */
	private static String get(List<String> list, int index) {
		try {
			return list.get(index);
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
	}

	/**
	 * Builds the exact order that the findings list shows by loading findings at the filter's
	 * commit, filtering them, sorting them and keeping only their ids.
	 */
	private List<String> retrieveFilteredAndSortedFindingIds(
			UniformPath uniformPath, FindingsFilterSettings findingsFilterSettings, FindingSortOptions sortOptions)
			throws StorageException {

		List<TrackedFinding> findings = retrieveFindings(uniformPath, findingsFilterSettings.getCommit());
		FindingsWithCount filteredFindings = filterFindings(uniformPath, findings, findingsFilterSettings, true);
		// Sorting changes the filtered list in place, and that same list is mapped to ids right
		// after, so the ids come out in sorted order.
		FindingsSortUtils.sortFindings(filteredFindings.getFindings(), sortOptions);
		return CollectionUtils.map(filteredFindings.getFindings(), TrackedFinding::getId);
	}

}
