// Stand-in for the check framework's tool check option (the maker's language engine is not served).
package eu.galriro.check.framework.core.option;

/** An option of a check of an external tool. */
public class ToolCheckOption {

	/** The id of the check. */
	public final String checkId;

	/** The id of the option within the check. */
	public final String optionId;

	/** The id of the option unique among all checks: check id and option id. */
	public final String fullQualifiedID;

	/** The type of the option's value. */
	public final EToolCheckOptionType type;

	private final String readableName;

	private final String description;

	private final String defaultValue;

	/** Constructor. */
	public ToolCheckOption(String checkId, String optionId, String readableName, String description,
			EToolCheckOptionType type, String defaultValue) {
		this.checkId = checkId;
		this.optionId = optionId;
		this.fullQualifiedID = checkId + "." + optionId;
		this.readableName = readableName;
		this.description = description;
		this.type = type;
		this.defaultValue = defaultValue;
	}

	/** Returns the readable name. */
	public String getReadableName() {
		return readableName;
	}

	/** Returns the description. */
	public String getDescription() {
		return description;
	}

	/** Returns the default value as written in the options file. */
	public String getDefaultValue() {
		return defaultValue;
	}
}
