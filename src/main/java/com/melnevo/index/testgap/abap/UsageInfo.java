package com.melnevo.index.testgap.abap;

import java.util.Comparator;

import org.solmerio.lib.commons.region.OffsetBasedRegion;

import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodInfoBase;

/** The number of executions of a method in an interval (its usage). */
public class UsageInfo extends MethodInfoBase implements Comparable<UsageInfo> {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** Orders by uniform path, then by region start. */
	private static final Comparator<UsageInfo> COMPARATOR = Comparator.comparing(UsageInfo::getUniformPath)
			.thenComparingInt(info -> info.getAssociatedRegion().getStart());

	/** The number of executions. */
	private final long executionCount;

	/** The method. */
	private final AssociatedMethodInfo methodInfo;

	/** Constructor. */
	public UsageInfo(String uniformPath, OffsetBasedRegion region, long executionCount,
			AssociatedMethodInfo methodInfo) {
		super(uniformPath, region);
		this.executionCount = executionCount;
		this.methodInfo = methodInfo;
	}

	/** @see #executionCount */
	public long getExecutionCount() {
		return executionCount;
	}

	/** @see #methodInfo */
	@Override
	public AssociatedMethodInfo getMethodInfo() {
		return methodInfo;
	}

	/** {@inheritDoc} */
	@Override
	public int compareTo(UsageInfo other) {
		return COMPARATOR.compare(this, other);
	}
}
