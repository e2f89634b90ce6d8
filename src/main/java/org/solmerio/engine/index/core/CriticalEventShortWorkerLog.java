package org.solmerio.engine.index.core;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;

/** A short log for critical short worker events, such as an OutOfMemoryError. */
@IndexValueClass
public class CriticalEventShortWorkerLog extends ShortWorkerLog {

	private static final long serialVersionUID = 1L;

	private static final String SCHEDULING_REASON_PROPERTY_NAME = "schedulingReason";
	private static final String ROLLBACK_ID_PROPERTY_NAME = "rollbackId";

	/** The reason for scheduling the worker. The format depends on the trigger type. */
	@JsonProperty(SCHEDULING_REASON_PROPERTY_NAME)
	private final String schedulingReason;

	/**
	 * The rollback ID associated with this WorkerRun if there is any. Having a rollback ID does not necessarily mean
	 * the run was rolled back
	 */
	@JsonProperty(ROLLBACK_ID_PROPERTY_NAME)
	private final @Nullable UUID rollbackId;

	/** Constructor */
	public CriticalEventShortWorkerLog(String workerId, InternalProjectId projectId, String triggerName, long timestamp,
			long finishTime, CommitDescriptor analyzedCommit, String schedulingReason, UUID rollbackId) {
		// The ShortWorkerLog flags and counters are filled with fixed false and zero values. Only
		// the identifying fields, times and the analyzed commit carry data.
		super(workerId, projectId, triggerName, timestamp, finishTime, false, 0, 0, 0, 0, analyzedCommit, 0, false);
		// Both constructors pass the reason through formatTimestampsAsDates. Text read back from
		// JSON therefore goes through it again.
		this.schedulingReason = formatTimestampsAsDates(schedulingReason);
		this.rollbackId = rollbackId;
	}

	/** Constructor for deserialization. */
	@VisibleForTesting
	@JsonCreator
	protected CriticalEventShortWorkerLog(@JsonProperty("workerId") String workerId,
			@JsonProperty("projectName") PublicProjectId publicProjectId,
			@JsonProperty("triggerName") String triggerName,
			@JsonProperty("timestamp") long timestamp,
			@JsonProperty("finishTime") long finishTime,
			@JsonProperty("analyzedCommit") CommitDescriptor analyzedCommit,
			@JsonProperty(SCHEDULING_REASON_PROPERTY_NAME) String schedulingReason,
			@JsonProperty(ROLLBACK_ID_PROPERTY_NAME) UUID rollbackId) {
		// On deserialization the project comes in as a PublicProjectId from the "projectName"
		// property, not as an InternalProjectId.
		super(workerId, publicProjectId, triggerName, timestamp, finishTime, false, 0, 0, 0, 0, analyzedCommit, 0,
				false);
		this.schedulingReason = formatTimestampsAsDates(schedulingReason);
		this.rollbackId = rollbackId;
	}

	/** Returns the scheduling reason. */
	public String getSchedulingReason() {
		return schedulingReason;
	}

	/**
	 * Appends the scheduling reason and the rollback ID at the end of the parent classes matching criteria, to enable
	 * searching.
	 */
	@Override
	protected Stream<String> getFilterCriteria() {
		// A missing rollback ID becomes an empty string rather than null, so the criteria stream
		// always has the same length. A null scheduling reason is dropped later by matches().
		return Stream.concat(super.getFilterCriteria(), Stream.of(schedulingReason,
				Optional.ofNullable(rollbackId).map(UUID::toString).orElse("")));
	}

	/** {@inheritDoc} */
	@Override
	protected void appendFields(StringBuilder builder) {
		super.appendFields(builder);
		// A null rollback ID is written as "(null)" here.
		builder.append(schedulingReason).append(" (").append(rollbackId).append(") ");
	}

}
