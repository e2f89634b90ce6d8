package org.solmerio.engine.commons.architecture;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/** This are the possible selections for the finding creation in Architecture Assessment. */
@ExportToTypeScript
@IndexValueClass
public enum EFindingCreationType {

	/**
	 * All of the following cases are not taken into account here, but in the usages the default should also be
	 * {@link #VIOLATIONS}.
	 */
	UNSELECTED("No selection"),

	/** No finding creation. */
	NONE("None"),

	/** Only violation findings, default value. */
	VIOLATIONS("Only Violations"),

	/** Violations and orphan findings, the whole available options. */
	VIOLATIONS_ORPHANS("Violations & Unmatched Types");

	/** The readable name of the enum as displayed in HTML. */
	private final String readableName;

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// Yields the lower-cased constant name, not the readable name, so VIOLATIONS_ORPHANS
		// becomes "violations_orphans"; text shown in the GUI comes from getReadableName instead.
		return name().toLowerCase();
	}

	/** Constructor. */
	private EFindingCreationType(String readableName) {
		// Each constant supplies a fixed label here, so labels never change at runtime.
		this.readableName = readableName;
	}

	/** A nice readable name for the usage in the GUI. */
	public String getReadableName() {
		return readableName;
	}
}
