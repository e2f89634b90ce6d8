/*
 * Describes a configuration option whose value is a NumericThresholds object that is stored and
 * exchanged as JSON text. Incoming strings go through parseValue, which deserializes them and
 * requires the yellow threshold to be strictly below the red one. The current value and the
 * default value are both written back out with the same JSON serializer.
 */
package org.solmerio.engine.index.configuration.model;

import java.lang.reflect.Field;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;

/**
 * An option descriptor for thresholds.
 */
public class NumericThresholdsOptionDescriptor extends ConfigOptionDescriptorBase {

	/** Constructor */
	public NumericThresholdsOptionDescriptor(ConfigExposed annotation, Field field) {
		super(annotation, field);
	}

	/** Constructor */
	public NumericThresholdsOptionDescriptor(String name, String description,
			IConfigOptionDescriptorBehaviour behaviour) {
		super(name, description, false, behaviour);
	}

	/** Returns the serialized value of the thresholds. */
	@Override
	public String retrieveValueAsString() {
		return JsonUtils.serializeToJSON(retrieveValue());
	}

	/** Returns the serialized default value of the thresholds. */
	@Override
	public String getDefaultValueAsString() {
		if (defaultValue == null) {
			return null;
		}
		return JsonUtils.serializeToJSON(defaultValue);
	}

	/** Returns the parsed thresholds. */
	@Override
	protected Object parseValue(String optionValue) throws ProjectConfigurationException {
		try {
			NumericThresholds thresholds = JsonUtils.deserializeFromJsonWithNullCheck(optionValue,
					NumericThresholds.class);
			// Equal thresholds are rejected as well: yellow 5 with red 5 fails, while yellow 4
			// with red 5 passes.
			if (thresholds.getYellowThreshold() >= thresholds.getRedThreshold()) {
				throw new ProjectConfigurationException(
						"Error: lower threshold is higher than or equal to upper threshold for option " + getName());
			}
			return thresholds;
		} catch (SolmeRioException e) {
			// A JSON failure is rethrown as a configuration error that names the option and keeps
			// the original message and cause.
			throw new ProjectConfigurationException(
					"Could not parse thresholds for option " + getName() + ": " + e.getMessage(), e);
		}
	}

}
