package com.melnevo.service.requirements_tracing;

import jakarta.ws.rs.InternalServerErrorException;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.service.badge.BadgeCreatorBase;

/**
 * Creates a badge counting the number of spec items that are related to currently changed code.
 */
public class SpecItemsBadgeCreator extends BadgeCreatorBase<Integer> {

	/**
	 * SVG template whose "affectedRequirementsCount" placeholder receives the count.
	 */
	private static final String REQUIREMENTS_AFFECTED_BADGE = "impacted-requirements-text-badge.svg";

	/** The number of affected requirements shown in the badge. */
	private final Integer numberOfAffectedRequirements;

	public SpecItemsBadgeCreator(Integer numberOfAffectedRequirements) {
		this.numberOfAffectedRequirements = numberOfAffectedRequirements;
	}

	@Override
	public String createBadge() throws InternalServerErrorException {
		return createBadge(REQUIREMENTS_AFFECTED_BADGE, getPlaceholderValues());
	}

	private Map<String, String> getPlaceholderValues() {
		Map<String, String> replacements = new HashMap<>();
		// String.valueOf turns a null count into the text "null" instead of throwing.
		replacements.put("affectedRequirementsCount", String.valueOf(numberOfAffectedRequirements));
		return replacements;
	}
}
