package com.melnevo.index.requirements_tracing.model;

/**
 * The link roles every spec item may have, whatever its tool: each with the names of its two directions, which are
 * merged into one role where links are shown without direction.
 */
public enum EDefaultSpecItemLinkRole {

	/** The link from a spec item to its parent. */
	PARENT("has parent", "is parent of");

	/** The name of the role. */
	private final String linkRoleName;

	/** The name of the opposite direction. */
	private final String oppositeLinkRoleName;

	EDefaultSpecItemLinkRole(String linkRoleName, String oppositeLinkRoleName) {
		this.linkRoleName = linkRoleName;
		this.oppositeLinkRoleName = oppositeLinkRoleName;
	}

	/** Returns the name of the role. */
	public String getLinkRoleName() {
		return linkRoleName;
	}

	/** Returns the name of the opposite direction. */
	public String getOppositeLinkRoleName() {
		return oppositeLinkRoleName;
	}

	/** Returns the name of the role with both directions merged, e.g. "has parent/is parent of". */
	public String getMergedLinkRoleName() {
		return linkRoleName + "/" + oppositeLinkRoleName;
	}
}
