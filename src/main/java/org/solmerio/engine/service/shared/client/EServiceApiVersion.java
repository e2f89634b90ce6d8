package org.solmerio.engine.service.shared.client;

/** The versions of the legacy service API. */
public enum EServiceApiVersion {

	/** The first (and current) version. */
	VERSION_1(1);

	/** The current version. */
	public static final EServiceApiVersion CURRENT_VERSION = VERSION_1;

	/** The oldest version still supported. */
	public static final EServiceApiVersion MIN_SUPPORTED_VERSION = VERSION_1;

	/** The number of the version. */
	private final int versionNumber;

	/** Constructor. */
	EServiceApiVersion(int versionNumber) {
		this.versionNumber = versionNumber;
	}

	/** @see #versionNumber */
	public int getVersionNumber() {
		return versionNumber;
	}
}
