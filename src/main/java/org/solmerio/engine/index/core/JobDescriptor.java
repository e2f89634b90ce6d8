package org.solmerio.engine.index.core;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.core.trigger.ETriggerType;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.run.scheduling.SchedulingConstants;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Class describing a SolmeRio Index job.
 */
public class JobDescriptor implements Serializable {
	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The unique key for the triggered project. */
	@JsonProperty("internalProjectId")
	private final InternalProjectId internalProjectId;

	/** The name of the triggered project. */
	@JsonProperty("projectName")
	private final PublicProjectId publicProjectId;

	/** The type of the trigger. */
	@JsonIgnore
	private final ETriggerType triggerType;

	/**
	 * The fully qualified name of the triggered class, or the trigger id for non-privileged triggers.
	 */
	@JsonProperty("triggerName")
	private final String triggerName;

	/** The commit that has triggered this work flow run */
	@JsonProperty("schedulingCommit")
	private final @Nullable CommitDescriptor schedulingCommit;

	/** the parameter, if any, for the trigger */
	@JsonProperty("parameter")
	private final @Nullable String parameter;

	/**
	 * If {@code true}, this job is relevant for rollback. If {@code false}, this job should be ignored when
	 * determining whether the rollback commit makes sense, and it will not be part of the list of operations
	 * that happen when rolling back.
	 */
	@JsonIgnore
	private final boolean rollbackRelevant;

	/** Whether this job is marked as critical. */
	@JsonIgnore
	private final boolean isCritical;

	/**
	 * This informative string describes the event that started the work flow run, e.g. "checkin with id ...",
	 * or "rollback".
	 */
	@JsonIgnore
	private final String schedulingReason;

	/**
	 * This id is only set for rollback jobs. It is needed to distinguish multiple rollback jobs for the same
	 * project.
	 */
	@JsonIgnore
	private final @Nullable UUID rollbackId;

	/** Flag indicating if this trigger can be canceled. */
	@JsonIgnore
	private final boolean cancelable;

	/** The earliest time the job is ready for execution. */
	@JsonProperty("earliestExecutionTimestamp")
	private final long earliestExecutionTimestamp;

	/** Constructor for a job with an explicit trigger type. */
	public JobDescriptor(InternalProjectId internalProjectId, PublicProjectId publicProjectId,
			ETriggerType triggerType, String triggerName, CommitDescriptor schedulingCommit,
			boolean rollbackRelevant, String schedulingReason, boolean cancelable) {
		// Jobs built here are never critical, carry no parameter and no rollback id, and are ready
		// at once because the earliest execution timestamp is 0.
		this(internalProjectId, publicProjectId, triggerType, triggerName, schedulingCommit,
				rollbackRelevant, null, false, schedulingReason, null, cancelable, 0);
	}

	/** Constructor for privileged job. */
	public JobDescriptor(InternalProjectId internalProjectId, PublicProjectId publicProjectId,
			@SuppressWarnings("rawtypes") Class<? extends PrivilegedTriggerBase> triggerClass,
			@Nullable CommitDescriptor schedulingCommit, String schedulingReason) {
		// Not critical and without a rollback id, but still rollback relevant, because the
		// delegated constructor always passes true for that.
		this(internalProjectId, publicProjectId, triggerClass, schedulingCommit, null, false, schedulingReason,
				null);
	}

	/** Constructor for privileged job. These jobs are always rollback relevant. */
	public JobDescriptor(InternalProjectId internalProjectId, PublicProjectId publicProjectId,
			@SuppressWarnings("rawtypes") Class<? extends PrivilegedTriggerBase> triggerClass,
			@Nullable CommitDescriptor schedulingCommit, String schedulingReason, UUID rollbackId) {
		// Passing a rollback id also marks the job as critical, so every job created with a
		// rollback id is critical.
		this(internalProjectId, publicProjectId, triggerClass, schedulingCommit, null, true, schedulingReason,
				rollbackId);
	}

	/** Constructor for privileged job with a parameter. */
	public JobDescriptor(InternalProjectId internalProjectId, PublicProjectId publicProjectId,
			@SuppressWarnings("rawtypes") Class<? extends PrivilegedTriggerBase> triggerClass,
			@Nullable CommitDescriptor schedulingCommit, @Nullable String parameter, String schedulingReason) {
		// Builds a trigger instance through isTriggerCancelable, so creating a descriptor here
		// already depends on the trigger class being loadable.
		this(internalProjectId, publicProjectId, ETriggerType.PRIVILEGED, triggerClass.getName(),
				schedulingCommit, true, parameter, false, schedulingReason, null,
				isTriggerCancelable(triggerClass), 0);
	}

	/** Constructor for privileged job. */
	private JobDescriptor(InternalProjectId internalProjectId, PublicProjectId publicProjectId,
			@SuppressWarnings("rawtypes") Class<? extends PrivilegedTriggerBase> triggerClass,
			CommitDescriptor schedulingCommit, String parameter, boolean isCritical, String schedulingReason,
			UUID rollbackId) {
		// Rollback relevance is fixed to true for every privileged job created through this path.
		this(internalProjectId, publicProjectId, ETriggerType.PRIVILEGED, triggerClass.getName(),
				schedulingCommit, true, parameter, isCritical, schedulingReason, rollbackId,
				isTriggerCancelable(triggerClass), 0);
	}

	/** Main constructor. */
	private JobDescriptor(InternalProjectId internalProjectId, PublicProjectId publicProjectId,
			ETriggerType triggerType, String triggerName, @Nullable CommitDescriptor schedulingCommit,
			boolean rollbackRelevant, @Nullable String parameter, boolean isCritical, String schedulingReason,
			@Nullable UUID rollbackId, boolean cancelable, long earliestExecutionTimestamp) {

		// No null checks are done. equals dereferences internalProjectId and triggerName directly,
		// so both must be non-null; the other reference fields may be null.
		this.internalProjectId = internalProjectId;
		this.publicProjectId = publicProjectId;
		this.triggerType = triggerType;
		this.triggerName = triggerName;
		this.schedulingCommit = schedulingCommit;
		this.rollbackRelevant = rollbackRelevant;
		this.parameter = parameter;
		this.isCritical = isCritical;
		this.schedulingReason = schedulingReason;
		this.rollbackId = rollbackId;
		this.cancelable = cancelable;
		this.earliestExecutionTimestamp = earliestExecutionTimestamp;
	}

	/**
	 * Creates a copy of this descriptor with a different {@link PublicProjectId} and a different timestamp
	 * for the next scheduled execution available for processing.
	 */
	public JobDescriptor copyWithProjectIdAndScheduleTimestamp(PublicProjectId publicProjectId,
			long earliestExecutionTimestamp) {

		// The public id is not part of equals or hashCode, so only the new timestamp can make this
		// copy unequal to the original.
		return new JobDescriptor(internalProjectId, publicProjectId, triggerType, triggerName,
				schedulingCommit, rollbackRelevant, parameter, isCritical, schedulingReason, rollbackId,
				cancelable, earliestExecutionTimestamp);
	}

	/** Creates a copy of this descriptor with a different {@link PublicProjectId}. */
	public JobDescriptor copyWithNewPublicProjectId(PublicProjectId publicProjectId) {
		return copyWithProjectIdAndScheduleTimestamp(publicProjectId, earliestExecutionTimestamp);
	}

	/** Creates a similar job descriptor with a different scheduling reason. */
	public JobDescriptor copyWithNewSchedulingReason(String schedulingReason) {
		// The scheduling reason is part of equals and hashCode, so this copy normally compares
		// unequal to the original.
		return new JobDescriptor(internalProjectId, publicProjectId, triggerType, triggerName,
				schedulingCommit, rollbackRelevant, parameter, isCritical, schedulingReason, rollbackId,
				cancelable, earliestExecutionTimestamp);
	}

	/** Returns the unique internal id for the project. */
	public InternalProjectId getInternalProjectId() {
		return internalProjectId;
	}

	/** Returns the public id for the project. */
	public PublicProjectId getPublicProjectId() {
		return publicProjectId;
	}

	/** Returns the trigger type. */
	public ETriggerType getTriggerType() {
		return triggerType;
	}

	/**
	 * Returns a name for the job to be used in logs and for monitoring.
	 * <p>
	 * For privileged jobs this is the fully qualified name of the trigger associated with the job. For non
	 * privileged jobs, this is the trigger id.
	 */
	public String getTriggerName() {
		return triggerName;
	}

	/**
	 * Returns a name for the job to be used in logs and for monitoring.
	 * <p>
	 * For privileged jobs this is the simple name of the trigger associated with the job (i.e. the last part
	 * of the fully qualified name). For non privileged jobs, this is the trigger id, which is already short.
	 */
	@JsonGetter("simpleName")
	public String getSimpleName() {
		// For a privileged trigger named "a.b.FooTrigger" this returns "FooTrigger".
		return StringUtils.getLastPart(triggerName, ".");
	}

	/** The commit that has triggered this work flow run */
	public @Nullable CommitDescriptor getSchedulingCommit() {
		return schedulingCommit;
	}

	/** Returns the parameter, or <code>null</code> */
	public @Nullable String getParameter() {
		return parameter;
	}

	/** Returns <code>true</code> if the job is relevant for rollback, <code>false</code> otherwise. */
	public boolean isRollbackRelevant() {
		return rollbackRelevant;
	}

	/** Returns {@code true} if this job is marked as critical. */
	public boolean isCritical() {
		return isCritical;
	}

	/** Returns the rollback id for rollback jobs; <code>null</code> otherwise. */
	public @Nullable UUID getRollbackId() {
		return rollbackId;
	}

	/**
	 * Creates a new {@link JobDescriptor} that represents a maintenance trigger with a parameter.
	 */
	public static JobDescriptor createMaintenanceTriggerWithParameter(
			@SuppressWarnings("rawtypes") Class<? extends PrivilegedTriggerBase> triggerClass, String parameter,
			String schedulingReason) {
		// Maintenance jobs always use the fixed maintenance project ids and never have a
		// scheduling commit.
		return new JobDescriptor(SchedulingConstants.MAINTENANCE_PROJECT_INTERNAL_ID,
				SchedulingConstants.MAINTENANCE_PROJECT_PUBLIC_ID, triggerClass, null, parameter, schedulingReason);
	}

	/** Return true if the trigger of the given class can be cancelled. */
	private static boolean isTriggerCancelable(
			@SuppressWarnings("rawtypes") Class<? extends PrivilegedTriggerBase> triggerClass) {
		try {
			// Creates a throwaway trigger instance just to ask whether it is cancelable. A trigger
			// that fails to compile is treated as not cancelable instead of failing construction.
			return PrivilegedTriggerBase.createTrigger(triggerClass.getName()).isCancelable();
		} catch (TriggerCompilationException e) {
			return false;
		}
	}

	/**
	 * Returns an informative string describing why this trigger run was scheduled.
	 * <p>
	 * For example, these strings should indicate project name (for code check ins), new mails, or exceptional
	 * events, such as rollback, etc.
	 */
	public String getSchedulingReason() {
		return schedulingReason;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// A job without a scheduling commit prints as "(@null)".
		return publicProjectId + "/" + triggerName + " (@" + schedulingCommit + ")";
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		JobDescriptor that = (JobDescriptor) o;
		// publicProjectId is left out, matching hashCode, so jobs that differ only in their public
		// id are equal.
		return rollbackRelevant == that.rollbackRelevant &&
				isCritical == that.isCritical &&
				internalProjectId.equals(that.internalProjectId) &&
				triggerType == that.triggerType &&
				triggerName.equals(that.triggerName) &&
				Objects.equals(schedulingCommit, that.schedulingCommit) &&
				Objects.equals(parameter, that.parameter) &&
				Objects.equals(schedulingReason, that.schedulingReason) &&
				Objects.equals(rollbackId, that.rollbackId) &&
				Objects.equals(cancelable, that.cancelable) &&
				Objects.equals(earliestExecutionTimestamp, that.earliestExecutionTimestamp);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(internalProjectId, triggerType, triggerName, schedulingCommit, parameter,
				rollbackRelevant, isCritical, schedulingReason, rollbackId, cancelable,
				earliestExecutionTimestamp);
	}

	/** Return true if the trigger associated with this descriptor can be canceled. */
	public boolean isCancelable() {
		return cancelable;
	}
}
