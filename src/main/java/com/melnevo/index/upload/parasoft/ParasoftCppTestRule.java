package com.melnevo.index.upload.parasoft;

import com.melnevo.index.upload.IExternalToolRule;

import eu.galriro.check.framework.core.EFindingEnablement;

/** A rule of Parasoft C/C++test as listed in a C/C++test XML report. */
public class ParasoftCppTestRule implements IExternalToolRule {

	/** Highest severity (1 is the highest) whose findings are red. */
	private static final int MAX_RED_SEVERITY = 2;

	/** The rule ID. */
	private final String id;

	/** The description of the rule. */
	private final String description;

	/** The category of the rule. */
	private final String category;

	/** The severity, 1 (highest) to 5. */
	private final int severity;

	/** Constructor. */
	public ParasoftCppTestRule(String id, String description, String category, int severity) {
		this.id = id;
		this.description = description;
		this.category = category;
		this.severity = severity;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getShortDescription() {
		return description;
	}

	@Override
	public String getFullDescription() {
		if (category == null) {
			return description;
		}
		return description + " (category " + category + ", severity " + severity + ")";
	}

	/** Rules of severity 1 and 2 are red, the others yellow. */
	@Override
	public EFindingEnablement getFindingEnablement() {
		if (severity >= 1 && severity <= MAX_RED_SEVERITY) {
			return EFindingEnablement.RED;
		}
		return EFindingEnablement.YELLOW;
	}
}
