package com.melnevo.index.testgap;

import java.io.Serializable;

import org.solmerio.lib.commons.region.OffsetBasedRegion;

/** A method of a file as the test gap analysis tracks it: its region, name and the time of its latest change. */
public class MethodInfo implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** The region of the method in its file. */
	private final OffsetBasedRegion region;

	/** The name of the method. */
	private final String methodName;

	/** The timestamp of the latest change of the method. */
	private final long lastChangedTimestamp;

	/** Constructor. */
	public MethodInfo(OffsetBasedRegion region, String methodName, long lastChangedTimestamp) {
		this.region = region;
		this.methodName = methodName;
		this.lastChangedTimestamp = lastChangedTimestamp;
	}

	/** @see #region */
	public OffsetBasedRegion getRegion() {
		return region;
	}

	/** @see #methodName */
	public String getMethodName() {
		return methodName;
	}

	/** @see #lastChangedTimestamp */
	public long getLastChangedTimestamp() {
		return lastChangedTimestamp;
	}
}
