package com.melnevo.index.dashboard;

/** The rights a user or group may have on a dashboard. */
public enum EDashboardAccessRight {

	/** The dashboard may be viewed. */
	READ,

	/** The dashboard may be viewed and edited. */
	READ_WRITE;

	/** Returns whether this right includes the given one. */
	public boolean includes(EDashboardAccessRight other) {
		return this == READ_WRITE || other == READ;
	}
}
