package com.melnevo.service.merge_request;

import com.melnevo.index.merge_request.EMergeRequestStatus;
import com.melnevo.service.issues.SortAndPaginationOptions;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import java.util.regex.Pattern;

import org.solmerio.engine.service.api.provider.RegExFlags;

/**
 * Query options for the merge request list, filled by JAX-RS from the request's query parameters.
 */
public class MergeRequestOptions {
	/**
	 * The options for field sorting, direction and pagination
	 */
	@BeanParam
	private SortAndPaginationOptions sortAndPaginationOptions;
	/**
	 * The filter to search in merge requests.
	 */
	@QueryParam("filter")
	@Parameter(description = "The value to filter by in the merge request list. If the value is empty do not filter.")
	// Contains String
	@RegExFlags(Pattern.CASE_INSENSITIVE)
	private Pattern filter;
	/**
	 * The status of the merge requests to filter by.
	 */
	@QueryParam("status")
	@DefaultValue("Open")
	@Parameter(description = "The status of the merge request to filter by.")
	private EMergeRequestStatus status;

	public SortAndPaginationOptions getSortAndPaginationOptions() {
		return sortAndPaginationOptions;
	}

	/**
	 * Null when no filter parameter is given. Otherwise it is compiled case-insensitively and
	 * matched as a substring.
	 */
	public Pattern getFilter() {
		return filter;
	}

	/**
	 * Open when the status parameter is absent, so the list shows only open requests unless
	 * another status is asked for.
	 */
	public EMergeRequestStatus getStatus() {
		return status;
	}
}
