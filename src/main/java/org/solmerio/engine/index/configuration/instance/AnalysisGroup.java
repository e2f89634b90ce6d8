package org.solmerio.engine.index.configuration.instance;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Defines a group of checks to execute.
 */
@IndexValueClass(containedInBackup = true)
public class AnalysisGroup extends NamedConfigurableObjectBase {

	/** Version number used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Creates an empty group with the given name. */
	@JsonCreator
	public AnalysisGroup(@JsonProperty("name") String name) {
		// Jackson builds groups from the "name" property alone, and a new group starts with no
		// checks.
		super(name);
	}
}
