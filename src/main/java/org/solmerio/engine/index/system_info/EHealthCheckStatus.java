package org.solmerio.engine.index.system_info;

import org.solmerio.lib.commons.string.StringUtils;

/** Health check status, i.e. how well an aspect of the system is doing */
public enum EHealthCheckStatus {

	/** The related system aspect is ok */
	OK,

	/** Some attention is required for the related system aspect */
	WARNING,

	/** The related system aspect is in a critical state */
	CRITICAL;

	/** Returns the readable name for this status */
	public String getReadableName() {
		// The text comes from the constant name, so renaming a constant changes the displayed
		// status.
		return StringUtils.toFirstUpper(name());
	}
}
