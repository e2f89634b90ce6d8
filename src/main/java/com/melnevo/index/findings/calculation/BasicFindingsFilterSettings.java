package com.melnevo.index.findings.calculation;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * The basic filters of findings: the blacklisting option, the categories and groups to include or exclude and the
 * assessments to keep.
 */
public class BasicFindingsFilterSettings {

	/** Which findings to keep with respect to the blacklist. */
	@QueryParam("blacklisted")
	@Parameter(description = "Which findings to return with respect to flagging: ALL, EXCLUDED (not flagged), ONLY (flagged), ONLY_TOLERATED or ONLY_FALSE_POSITIVES.")
	@DefaultValue("EXCLUDED")
	private EBlacklistingOption blacklistingOption = EBlacklistingOption.EXCLUDED;

	/** Categories ("category") or groups ("category/group") to filter out. */
	@QueryParam("filter")
	@Parameter(description = "Finding categories or groups (given as category/group) to filter out. May be given multiple times.")
	private List<String> filters = new ArrayList<>();

	/** Whether the filters name the categories and groups to keep instead. */
	@QueryParam("invert")
	@Parameter(description = "If true, only findings of the categories and groups given by the filter parameter are returned.")
	@DefaultValue("false")
	private boolean invertFilter;

	/** Assessments of the findings to keep; all if empty. */
	@QueryParam("assessment-filters")
	@Parameter(description = "Assessments (e.g. RED, YELLOW) of the findings to return. All if not given.")
	private List<ETrafficLightColor> assessmentFilters = new ArrayList<>();

	/** Constructor needed for the {@link jakarta.ws.rs.BeanParam} annotation; filters nothing but blacklisted findings. */
	public BasicFindingsFilterSettings() {
		// Empty constructor for bean parameters
	}

	/** @see #blacklistingOption */
	public EBlacklistingOption getBlacklistingOption() {
		return blacklistingOption;
	}

	/** @see #filters */
	public List<String> getFilters() {
		return filters;
	}

	/** @see #invertFilter */
	public boolean isInvertFilter() {
		return invertFilter;
	}

	/** @see #assessmentFilters */
	public List<ETrafficLightColor> getAssessmentFilters() {
		return assessmentFilters;
	}

	/** Returns whether the finding passes the category and group filter. */
	public boolean passesCategoryFilter(TrackedFinding finding) {
		if (filters == null || filters.isEmpty()) {
			return true;
		}
		boolean matches = filters.contains(finding.getCategoryName()) || filters.contains(finding.getTypeId());
		return matches == invertFilter;
	}

	/** Returns whether the finding passes the assessment filter. */
	public boolean passesAssessmentFilter(TrackedFinding finding) {
		return assessmentFilters == null || assessmentFilters.isEmpty()
				|| assessmentFilters.contains(finding.getAssessment());
	}
}
