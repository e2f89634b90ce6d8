package com.melnevo.index.report.coverage;

import org.solmerio.engine.index.resource.TokenElementLineInfoIndex;

/**
 * This class defines an interface and a base implementation for various checks that can be done on pathMatchingCandidates.
 */
public class PathMatchingPlausibilityCheck {

	/**
	 * Protected so subclasses can compare report lines with indexed line counts.
	 */
	protected TokenElementLineInfoIndex tokenElementLineInfoIndex;

	public PathMatchingPlausibilityCheck(TokenElementLineInfoIndex tokenElementLineInfoIndex) {
		this.tokenElementLineInfoIndex = tokenElementLineInfoIndex;
	}

	/**
	 * The base check accepts every candidate. Subclasses override it to reject implausible
	 * matches.
	 */
	public boolean check(String pathMatchingCandidate, String pathFromReport) {
		return true;
	}
}
