package com.melnevo.index.testgap;

import java.io.Serializable;

import org.solmerio.lib.commons.region.OffsetBasedRegion;

/** Base class of objects that belong to a method: the uniform path of its file and its region there. */
public abstract class MethodInfoBase implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** The uniform path of the method's file. */
	private final String uniformPath;

	/** The region of the method. */
	private final OffsetBasedRegion associatedRegion;

	/** Constructor. */
	protected MethodInfoBase(String uniformPath, OffsetBasedRegion associatedRegion) {
		this.uniformPath = uniformPath;
		this.associatedRegion = associatedRegion;
	}

	/** @see #uniformPath */
	public String getUniformPath() {
		return uniformPath;
	}

	/** @see #associatedRegion */
	public OffsetBasedRegion getAssociatedRegion() {
		return associatedRegion;
	}

	/** Returns the info of the method this object is about. */
	public abstract AssociatedMethodInfo getMethodInfo();

	/** Returns the location of the method. */
	public MethodLocation getLocation() {
		return new MethodLocation(uniformPath, associatedRegion);
	}

	/** Returns the key of the method, as in {@link MethodInfoIndex#makeKeyFromPathAndRegion(String, OffsetBasedRegion)}. */
	public String getKey() {
		return MethodInfoIndex.makeKeyFromPathAndRegion(uniformPath, associatedRegion);
	}
}
