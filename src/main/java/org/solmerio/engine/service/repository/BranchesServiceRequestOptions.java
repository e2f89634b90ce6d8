package org.solmerio.engine.service.repository;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import java.util.List;
import java.util.regex.Pattern;

import org.solmerio.engine.service.api.provider.RegExFlags;

/** Represents options for {@link ProjectBranchesService} GET endpoints */
public class BranchesServiceRequestOptions {

	private static final String START_OFFSET_PARAMETER_DESCRIPTION = "The offset from which to start loading branches.";
	private static final String START_OFFSET_PARAMETER_NAME = "start-offset";
	private static final String LIMIT_PARAMETER_DESCRIPTION = "The number of branches that should be returned.";
	private static final String LIMIT_PARAMETER_NAME = "limit";
	private static final String IS_ONLY_LIVE_BRANCHES_PARAMETER_DESCRIPTION = "Whether only currently live branches should be returned.";
	private static final String IS_ONLY_LIVE_BRANCHES_PARAMETER_NAME = "only-live-branches";
	private static final String REGEX_FILTER_PARAMETER_DESCRIPTION = "If this is set the service uses the regex filter to return branches matching the filter.";
	private static final String REGEX_FILTER_PARAMETER_NAME = "regex-filter";
	private static final String FILTER_BRANCHES_PARAMETER_NAME = "filter";

	private static final String FILTER_BRANCHES_PARAMETER_DESCRIPTION = "If this is set the service checks whether the " +
			"passed branches are contained in the currently live branches of the project and returns the one that are.";

	/** The index from which to start loading branches */
	@QueryParam(START_OFFSET_PARAMETER_NAME)
	@Parameter(description = START_OFFSET_PARAMETER_DESCRIPTION)
	private int startOffset;

	/** The limit on number of branches to load */
	@QueryParam(LIMIT_PARAMETER_NAME)
	@Parameter(description = LIMIT_PARAMETER_DESCRIPTION)
	private int limit;

	/**
	 * Whether to include only live, meaning not deleted and not anonymous branches
	 */
	@QueryParam(IS_ONLY_LIVE_BRANCHES_PARAMETER_NAME)
	@Parameter(description = IS_ONLY_LIVE_BRANCHES_PARAMETER_DESCRIPTION)
	@DefaultValue("false")
	private boolean isOnlyLive;

	/**
	 * If this is set the service uses the regex filter to return branches matching
	 * the filter.
	 */
	@QueryParam(REGEX_FILTER_PARAMETER_NAME)
	@Parameter(description = REGEX_FILTER_PARAMETER_DESCRIPTION)
	@RegExFlags(Pattern.CASE_INSENSITIVE)
	private Pattern regexFilter;

	/**
	 * If this is set the service checks whether the passed branches are contained
	 * in the currently live branches of the project and returns the one that are.
	 */
	@QueryParam(FILTER_BRANCHES_PARAMETER_NAME)
	@Parameter(description = FILTER_BRANCHES_PARAMETER_DESCRIPTION)
	private List<String> branchesFilter;

	/**
	 * Used when the options are filled from request parameters by field injection. It leaves every
	 * field at the value the container sets.
	 */
	public BranchesServiceRequestOptions() {
	}

	/**
	 * Builds options directly. Both filters stay null, so callers reading them must handle null.
	 */
	public BranchesServiceRequestOptions(int startOffset, int limit, boolean isOnlyLive) {
		this.startOffset = startOffset;
		this.limit = limit;
		this.isOnlyLive = isOnlyLive;
	}

	/**
	 * Zero when the parameter is absent, because the field declares no default value.
	 */
	public int getStartOffset() {
		return startOffset;
	}

	/**
	 * Zero when the parameter is absent, because the field declares no default value.
	 */
	public int getLimit() {
		return limit;
	}

	public boolean isOnlyLive() {
		return isOnlyLive;
	}

	/**
	 * If this is set the service uses the regex filter to return branches matching
	 * the filter.
	 */
	public Pattern getRegexFilter() {
		// Null when the parameter is absent or the options come from the three-argument
		// constructor.
		return regexFilter;
	}

	/**
	 * Null when the options come from the three-argument constructor.
	 */
	public List<String> getBranchesFilter() {
		return branchesFilter;
	}

}
