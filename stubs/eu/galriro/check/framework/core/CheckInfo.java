// Stand-in for the check framework's check information (the maker's language engine is not served).
package eu.galriro.check.framework.core;

/** Information about a registered check. */
public class CheckInfo {

	private final String checkClassName;

	private final String readableName;

	/** Constructor. */
	public CheckInfo(String checkClassName, String readableName) {
		this.checkClassName = checkClassName;
		this.readableName = readableName;
	}

	/** Returns the fully qualified name of the check class. */
	public String getCheckClassName() {
		return checkClassName;
	}

	/** Returns the readable name of the check. */
	public String getReadableName() {
		return readableName;
	}

	@Override
	public String toString() {
		return checkClassName + " (" + readableName + ")";
	}
}
