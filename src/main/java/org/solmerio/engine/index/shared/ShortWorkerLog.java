package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Element to represent a short version of a worker log.
 */
@IndexValueClass
public class ShortWorkerLog extends ShortLogEntryBase {

	/** version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Property value for a worker log without a commit */
	private static final String NO_COMMIT_FILTER_STRING = "none";

	/** Property name for <code>workerId</code> used to sort groups. */
	protected static final String WORKER_ID_PROPERTY_NAME = "workerId";

	/** Property name for <code>triggerName</code> used to sort groups. */
	protected static final String TRIGGER_NAME_PROPERTY_NAME = "triggerName";

	/** Property name for <code>finishTime</code> used to sort groups. */
	protected static final String FINISH_TIME_PROPERTY_NAME = "finishTime";

	/** Property name for <code>hasFailed</code> used to sort groups. */
	private static final String FAILED_PROCESSORS_PROPERTY_NAME = "hasFailed";

	/** Property name for <code>analyzedCommit</code> used to sort groups. */
	protected static final String ANALYZED_COMMIT_PROPERTY_NAME = "analyzedCommit";

	/** Property name for <code>inputDeltaSize</code> used to sort groups. */
	private static final String INPUT_DELTA_SIZE_PROPERTY_NAME = "inputDeltaSize";

	/** Property name for <code>hasDetailedLog</code> used to sort groups. */
	private static final String HAS_DETAILED_LOG_PROPERTY_NAME = "hasDetailedLog";

	/** Property name for <code>infoCount</code> used to sort groups. */
	private static final String INFO_COUNT_PROPERTY_NAME = "infoCount";

	/** @see #occurrences */
	protected static final String OCCURRENCES_PROPERTY_NAME = "occurrences";

	/** ID of the worker which produced the log. */
	@JsonProperty(WORKER_ID_PROPERTY_NAME)
	private final String workerId;

	/** Name of the trigger which scheduled the worker that produced the log. */
	@JsonProperty(TRIGGER_NAME_PROPERTY_NAME)
	private final String triggerName;

	/** The time at which the worker stopped working. */
	@JsonProperty(FINISH_TIME_PROPERTY_NAME)
	private final long finishTime;

	/** Whether the worker failed without producing a report. */
	@JsonProperty(FAILED_PROCESSORS_PROPERTY_NAME)
	private final boolean hasFailed;

	/** Number of info messages. */
	@JsonProperty(INFO_COUNT_PROPERTY_NAME)
	private final int infoCount;

	/** Analyzed commit. */
	@JsonProperty(ANALYZED_COMMIT_PROPERTY_NAME)
	private final @Nullable CommitDescriptor analyzedCommit;

	/** Size of the input delta for incremental processing. */
	@JsonProperty(INPUT_DELTA_SIZE_PROPERTY_NAME)
	private final int inputDeltaSize;

	/** Whether a detailed worker log exists for the worker. */
	@JsonProperty(HAS_DETAILED_LOG_PROPERTY_NAME)
	public final boolean hasDetailedLog;

	/** Timestamps (unix time) when the log-job occurred. */
	@JsonProperty(OCCURRENCES_PROPERTY_NAME)
	private @Nullable ArrayList<Long> occurrences;

	/** Creates a new short log. */
	public ShortWorkerLog(String workerId, InternalProjectId projectId, String triggerName, long startTime,
			long finishTime, boolean hasFailed, int fatalCount, int errorCount, int warningCount, int infoCount,
			@Nullable CommitDescriptor analyzedCommit, int inputDeltaSize, boolean hasDetailedLog) {
		// The start time is the base timestamp, so compareTo and the timestamp filters work on
		// when the worker started.
		super(startTime, fatalCount, errorCount, warningCount, projectId);
		this.workerId = workerId;
		this.triggerName = triggerName;
		this.finishTime = finishTime;
		this.hasFailed = hasFailed;
		this.infoCount = infoCount;
		this.analyzedCommit = analyzedCommit;
		this.inputDeltaSize = inputDeltaSize;
		this.hasDetailedLog = hasDetailedLog;
	}

	/** Constructor to be used for JSON deserialization only. */
	@JsonCreator
	@VisibleForTesting
	protected ShortWorkerLog(
			@JsonProperty(WORKER_ID_PROPERTY_NAME) String workerId,
			@JsonProperty(PROJECT_NAME_PROPERTY_NAME) PublicProjectId projectId,
			@JsonProperty(TRIGGER_NAME_PROPERTY_NAME) String triggerName,
			@JsonProperty(TIMESTAMP_PROPERTY_NAME) long startTime,
			@JsonProperty(FINISH_TIME_PROPERTY_NAME) long finishTime,
			@JsonProperty(FAILED_PROCESSORS_PROPERTY_NAME) boolean hasFailed,
			@JsonProperty(FATAL_ERROR_COUNT_PROPERTY_NAME) int fatalCount,
			@JsonProperty(ERROR_COUNT_PROPERTY_NAME) int errorCount,
			@JsonProperty(WARNING_COUNT_PROPERTY_NAME) int warningCount,
			@JsonProperty(INFO_COUNT_PROPERTY_NAME) int infoCount,
			@JsonProperty(ANALYZED_COMMIT_PROPERTY_NAME) @Nullable CommitDescriptor analyzedCommit,
			@JsonProperty(INPUT_DELTA_SIZE_PROPERTY_NAME) int inputDeltaSize,
			@JsonProperty(HAS_DETAILED_LOG_PROPERTY_NAME) boolean hasDetailedLog) {
		// Neither constructor sets occurrences, so it stays null unless setOccurrences is called
		// or the JSON holds the field.
		super(startTime, fatalCount, errorCount, warningCount, projectId);
		this.workerId = workerId;
		this.triggerName = triggerName;
		this.finishTime = finishTime;
		this.hasFailed = hasFailed;
		this.infoCount = infoCount;
		this.analyzedCommit = analyzedCommit;
		this.inputDeltaSize = inputDeltaSize;
		this.hasDetailedLog = hasDetailedLog;
	}

	/** @see #workerId */
	public String getWorkerId() {
		return workerId;
	}

	/** @see #triggerName */
	public String getTriggerName() {
		return triggerName;
	}

	/** Returns the start time, which is the timestamp of this log. */
	public long getStartTime() {
		// There is no separate start-time field, so setTimestamp also changes the start time.
		return getTimestamp();
	}

	/** @see #finishTime */
	public long getFinishTime() {
		return finishTime;
	}

	/** @see #hasFailed */
	public boolean hasFailed() {
		return hasFailed;
	}

	/** @see #analyzedCommit */
	public @Nullable CommitDescriptor getAnalyzedCommit() {
		return analyzedCommit;
	}

	/** @see #inputDeltaSize */
	public int getInputDeltaSize() {
		return inputDeltaSize;
	}

	/** @see #occurrences */
	public @Nullable ArrayList<Long> getOccurrences() {
		return occurrences;
	}

	/**
	 * Sets {@link #occurrences} to a sorted copy of the given list.
	 */
	public void setOccurrences(List<Long> occurrences) {
		// The field always holds a new ArrayList in ascending order. Later changes to the caller's
		// list do not reach it.
		this.occurrences = new ArrayList<>(CollectionUtils.sort(occurrences));
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "ShortWorkerLog [workerId=" + workerId + ", projectName=" + getProjectId() + ", triggerName="
				+ triggerName + ", finishTime=" + finishTime + ", analyzedCommit=" + analyzedCommit + "]";
	}

	/** {@inheritDoc} */
	@Override
	protected Stream<String> getFilterCriteria() {
		// The commit is offered as "timestamp@branch", for example "1000@main", or as "none" when
		// there is no commit, so a filter for "none" finds logs without a commit.
		return Stream.concat(super.getFilterCriteria(),
				Stream.of(workerId, triggerName,
						Optional.ofNullable(this.getAnalyzedCommit())
								.map(commit -> commit.getTimestamp() + "@" + commit.getBranchName())
								.orElse(NO_COMMIT_FILTER_STRING),
						Long.toString(finishTime - getStartTime())));
	}

	@Override
	protected void appendFields(StringBuilder builder) {
		super.appendFields(builder);

		builder.append(triggerName).append(" ");
		// A missing commit prints the same "none" text that the filter uses.
		if (analyzedCommit == null) {
			builder.append(NO_COMMIT_FILTER_STRING);
		} else {
			builder.append(analyzedCommit);
		}
		builder.append(" ");
		builder.append(workerId).append(" ");
		// The duration here is computed the same way as in getFilterCriteria.
		builder.append("took ").append(finishTime - getStartTime()).append("ms ");
	}
}
