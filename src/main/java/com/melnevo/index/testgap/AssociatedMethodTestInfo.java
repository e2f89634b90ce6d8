package com.melnevo.index.testgap;

import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/** The latest execution of a method by the tests of a partition: the commit of the coverage upload. */
public class AssociatedMethodTestInfo extends CommitAssociatedObjectBase {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** The uniform path of the method's file. */
	private final String uniformPath;

	/** The region of the method. */
	private final OffsetBasedRegion associatedRegion;

	/** The partition of the coverage. */
	private final String partition;

	/** Constructor. */
	public AssociatedMethodTestInfo(CommitDescriptor commit, String uniformPath, OffsetBasedRegion associatedRegion,
			String partition) {
		super(commit);
		this.uniformPath = uniformPath;
		this.associatedRegion = associatedRegion;
		this.partition = partition;
	}

	/** @see #uniformPath */
	public String getUniformPath() {
		return uniformPath;
	}

	/** @see #associatedRegion */
	public OffsetBasedRegion getAssociatedRegion() {
		return associatedRegion;
	}

	/** Returns the location of the method. */
	public MethodLocation getLocation() {
		return new MethodLocation(uniformPath, associatedRegion);
	}

	/** @see #partition */
	public String getPartition() {
		return partition;
	}
}
