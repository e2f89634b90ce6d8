// Stand-in for the check framework's finding enablement (the maker's language engine is not served).
package eu.galriro.check.framework.core;

/** Whether and how findings of a check are reported. */
public enum EFindingEnablement {

	/** Findings are reported in red. */
	RED,

	/** Findings are reported in yellow. */
	YELLOW,

	/** The assessment of the findings is decided automatically. */
	AUTO,

	/** No findings are reported. */
	OFF;

	/** Whether findings are reported. */
	public boolean isEnabled() {
		return this != OFF;
	}
}
