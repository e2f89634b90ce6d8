package com.melnevo.index.testimpact;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Why a test is impacted: it failed or was skipped in its latest execution, or methods it covers were changed or
 * deleted (each with the timestamp of its latest change).
 */
public class ImpactReason implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** Whether the latest execution failed. */
	private final boolean failed;

	/** Whether the latest execution was skipped. */
	private final boolean skipped;

	/** The covered methods that changed, with the timestamp of their latest change. */
	private final HashMap<MethodId, Long> changedMethods;

	/** The timestamp of the latest deletion of a covered method; <code>Long.MIN_VALUE</code> if none. */
	private final long latestDeletionTimestamp;

	/** Constructor. */
	public ImpactReason(boolean failed, boolean skipped, Map<MethodId, Long> changedMethods,
			long latestDeletionTimestamp) {
		this.failed = failed;
		this.skipped = skipped;
		this.changedMethods = new HashMap<>(changedMethods);
		this.latestDeletionTimestamp = latestDeletionTimestamp;
	}

	/**
	 * Returns this reason with the given covered methods changed at the timestamp and, if set, a covered method
	 * deleted at it.
	 */
	public ImpactReason withCodeChange(Set<MethodId> changedMethodIds, boolean deletion, long timestamp) {
		Map<MethodId, Long> methods = new HashMap<>(changedMethods);
		changedMethodIds.forEach(methodId -> methods.put(methodId, timestamp));
		return new ImpactReason(failed, skipped, methods,
				deletion ? Math.max(latestDeletionTimestamp, timestamp) : latestDeletionTimestamp);
	}

	/** Whether the test failed in its latest execution. */
	public boolean isFailReason() {
		return failed;
	}

	/** Whether the test was skipped in its latest execution. */
	public boolean isSkipReason() {
		return skipped;
	}

	/** Whether a covered method was changed or deleted after the timestamp. */
	public boolean isCodeChangeReasonAfter(long timestamp) {
		return latestDeletionTimestamp > timestamp || !getChangedMethodLocations(timestamp).isEmpty();
	}

	/** Returns the covered methods changed after the timestamp. */
	public Set<MethodId> getChangedMethodLocations(long timestamp) {
		Set<MethodId> result = new HashSet<>();
		changedMethods.forEach((method, changeTimestamp) -> {
			if (changeTimestamp > timestamp) {
				result.add(method);
			}
		});
		return result;
	}
}
