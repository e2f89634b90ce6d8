package org.solmerio.engine.index.configuration.model;

import eu.galriro.check.framework.core.option.EToolCheckOptionType;

import java.util.Map;

/** Option descriptor for external tool check options whose values are kept in a shared map. */
public class ExternalToolCheckOptionDescriptor implements IConfigOptionDescriptorBehaviour {

	/** The type of this option. */
	private final EToolCheckOptionType type;

	/** The Map in which the value of this option is stored */
	private final Map<String, Object> valueByOptionsId;

	/** The full qualified ID of this option, used as key in the value map */
	private final String fullQualifiedID;

	/**
	 * Creates a new descriptor
	 *
	 * @param valueByOptionsId
	 *            A reference to the storage of the values
	 * @param fullQualifiedID
	 *            The full qualified ID of the option
	 * @param type
	 *            of the option
	 */
	public ExternalToolCheckOptionDescriptor(Map<String, Object> valueByOptionsId, String fullQualifiedID,
			EToolCheckOptionType type) {
		// The map is kept by reference, not copied, so values are shared with the owner of the map
		// and with any descriptors using the same instance.
		this.valueByOptionsId = valueByOptionsId;
		this.fullQualifiedID = fullQualifiedID;
		this.type = type;
	}

	/** {@inheritDoc} */
	@Override
	public Object retrieveValue() {
		// Returns null when nothing has been stored under this ID yet.
		return valueByOptionsId.get(fullQualifiedID);
	}

	/** {@inheritDoc} */
	@Override
	public void storeValue(Object value) {
		// Overwrites any earlier value for this ID. Descriptors sharing one map need distinct IDs
		// or they will overwrite each other.
		valueByOptionsId.put(fullQualifiedID, value);
	}

	/** {@inheritDoc} */
	@Override
	public String getTypeName() {
		// The type name comes entirely from the tool check option type, not from the stored value.
		return type.getTypeName();
	}

}
