package org.solmerio.engine.index.configuration.instance;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Base class for configurable objects that are identified by a name.
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public abstract class NamedConfigurableObjectBase extends ConfigurableObjectBase {

	/** ID for serialization. */
	private static final long serialVersionUID = 1L;

	/** The name of this object. */
	@JsonProperty("name")
	private final String name;

	/** Constructor. */
	protected NamedConfigurableObjectBase(String name) {
		this.name = name;
	}

	/** Returns {@link #name}. */
	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
