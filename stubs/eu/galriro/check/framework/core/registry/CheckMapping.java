// Stand-in for the check framework's check mapping (the maker's language engine is not served).
package eu.galriro.check.framework.core.registry;

import eu.galriro.check.framework.core.EFindingEnablement;

/** How a check of an external tool maps to findings: name, group, quality indicator and default enablement. */
public class CheckMapping {

	/** The id of the check. */
	public final String checkId;

	/** The readable name of the check. */
	public final String readableCheckName;

	/** The analysis group of the check. */
	public final String group;

	/** The category (quality indicator) of the group. */
	public final String category;

	/** The default enablement, or null if the check creates no findings by default. */
	public final EFindingEnablement defaultEnablement;

	/** Whether the enablement may be set to {@link EFindingEnablement#AUTO}. */
	public final boolean autoAllowed;

	/** Constructor. */
	public CheckMapping(String checkId, String readableCheckName, String group, String category,
			EFindingEnablement defaultEnablement, boolean autoAllowed) {
		this.checkId = checkId;
		this.readableCheckName = readableCheckName;
		this.group = group;
		this.category = category;
		this.defaultEnablement = defaultEnablement;
		this.autoAllowed = autoAllowed;
	}
}
