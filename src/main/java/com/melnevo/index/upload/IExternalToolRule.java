package com.melnevo.index.upload;

import eu.galriro.check.framework.core.EFindingEnablement;

/** A rule of an external analysis tool, as read from a report of the tool. */
public interface IExternalToolRule {

	/** Returns the ID of the rule. */
	String getId();

	/** Returns the short description (name) of the rule. */
	String getShortDescription();

	/** Returns the full description of the rule, may be null. */
	String getFullDescription();

	/** Returns the enablement of findings of the rule. */
	EFindingEnablement getFindingEnablement();
}
