package org.solmerio.engine.index.configuration.instance;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.solmerio.engine.index.configuration.model.ConfigOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Connector settings as string options; the option named by connectorIdentifierOptionName carries
 * the connector's identifier.
 */
public class ConnectorConfiguration extends ConfigurableObjectBase {

	/**
	 * ID for serialization.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Property name for {@link #type}.
	 */
	private static final String TYPE_PROPERTY = "type";

	/**
	 * Property name for {@link #connectorIdentifierOptionName}.
	 */
	private static final String CONNECTOR_IDENTIFIER_OPTION_NAME_PROPERTY = "connectorIdentifierOptionName";

	/** Specifies the type of this connector. */
	@JsonProperty(TYPE_PROPERTY)
	private final String type;

	/** Specifies the option that identifies this connector uniquely */
	@JsonProperty(CONNECTOR_IDENTIFIER_OPTION_NAME_PROPERTY)
	private final String connectorIdentifierOptionName;

	/** Creates a new connector configuration */
	@JsonCreator
	public ConnectorConfiguration(@JsonProperty(TYPE_PROPERTY) String type,
								  @JsonProperty(CONNECTOR_IDENTIFIER_OPTION_NAME_PROPERTY) String connectorIdentifierOptionName) {
		// The identifier is not stored here, only the name of the option that holds it.
		this.type = type;
		this.connectorIdentifierOptionName = connectorIdentifierOptionName;
	}

	/** Returns type of this connector configuration. */
	public String getType() {
		return type;
	}

	/** Returns the identifier uniquely identifying this connector configuration */
	public String getIdentifier() {
		String connectorIdentifier = getOptionValue(connectorIdentifierOptionName);
		// Fails if that option is unset, so the identifier option must be filled before this is
		// called.
		CCSMAssert.isNotNull(connectorIdentifier,
				() -> String.format("Expected connector identifier (option name \"%s\") to be not null",
						connectorIdentifierOptionName));
		return connectorIdentifier;
	}

	/** Initialize any option not set with its default value */
	public void initializeDefaults(List<ConfigOptionDescriptorBase> configOptions) {
		for (ConfigOptionDescriptorBase configOption : configOptions) {

			String key = configOption.getName();
			String defaultValue = configOption.getDefaultValueAsString();

			// Values already present win over defaults, and a null default adds no entry, so
			// repeated calls change nothing.
			if (getOptionValue(key) == null && defaultValue != null) {
				setOptionValue(key, defaultValue);
			}
		}
	}

	/** Sets the value of all options to the values carried by <code>descriptor</code>*/
	public void setOptionsFromDescriptor(ConnectorDescriptorBase descriptor) {
		for (ConfigOptionDescriptorBase option : descriptor.getAllOptions()) {
			// Overwrites existing values; options that the descriptor does not list keep their
			// current values.
			setOptionValue(option.getName(), option.retrieveValueAsString());
		}
	}


}
