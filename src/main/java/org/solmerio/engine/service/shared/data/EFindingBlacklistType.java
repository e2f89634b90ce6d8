package org.solmerio.engine.service.shared.data;

/** The kind of a finding blacklist entry. */
public enum EFindingBlacklistType {

	/** The finding is tolerated. */
	TOLERATION("Tolerated"),

	/** The finding is a false positive. */
	FALSE_POSITIVE("False positive");

	/** The name shown to users. */
	private final String readableName;

	/** Constructor. */
	EFindingBlacklistType(String readableName) {
		this.readableName = readableName;
	}

	/** @see #readableName */
	public String getReadableName() {
		return readableName;
	}
}
