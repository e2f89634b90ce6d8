package org.solmerio.engine.index.core;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Store for worker run log details. */
@IndexValueClass
public class DetailedWorkerLog extends DetailedLogEntryBase {

	private static final long serialVersionUID = 1L;

	/**
	 * Field annotations and constructor parameters share these names. Renaming only one side
	 * breaks JSON binding.
	 */
	private static final String PROCESSOR_STATE_PROPERTY_NAME = "processorState";
	private static final String INPUT_DELTA_ADDED_CHANGED_KEYS_PROPERTY_NAME = "inputDeltaAddedChangedKeys";
	private static final String INPUT_DELTA_DELETED_KEYS_PROPERTY_NAME = "inputDeltaDeletedKeys";
	private static final String SCHEDULING_REASON_PROPERTY_NAME = "schedulingReason";
	private static final String ROLLBACK_ID_PROPERTY_NAME = "rollbackId";

	/** State of the processor */
	@JsonProperty(PROCESSOR_STATE_PROPERTY_NAME)
	private final ETriggerExecutionResult processorState;

	/** The keys that were added or changed in the worker's input delta as {@link String}s. */
	@JsonProperty(INPUT_DELTA_ADDED_CHANGED_KEYS_PROPERTY_NAME)
	private final List<String> inputDeltaAddedChangedKeys = new ArrayList<>();

	/** The keys that were deleted in the worker's input delta as {@link String}s. */
	@JsonProperty(INPUT_DELTA_DELETED_KEYS_PROPERTY_NAME)
	private final List<String> inputDeltaDeletedKeys = new ArrayList<>();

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
	@JsonCreator
	public DetailedWorkerLog(@JsonProperty("timestamp") long timestamp,
			@JsonProperty(LOGGING_EVENTS_PROPERTY_NAME) Collection<LoggingEventTransport> loggingEvents,
			@JsonProperty(PROCESSOR_STATE_PROPERTY_NAME) ETriggerExecutionResult processorState,
			@JsonProperty(INPUT_DELTA_ADDED_CHANGED_KEYS_PROPERTY_NAME) List<String> inputDeltaAddedChangedKeys,
			@JsonProperty(INPUT_DELTA_DELETED_KEYS_PROPERTY_NAME) List<String> inputDeltaDeletedKeys,
			@JsonProperty(SCHEDULING_REASON_PROPERTY_NAME) String schedulingReason,
			@JsonProperty(ROLLBACK_ID_PROPERTY_NAME) UUID rollbackId) {
		super(timestamp, loggingEvents);
		this.processorState = processorState;
		// The lists are copied into this object's own lists. Null lists in the JSON throw a
		// NullPointerException here.
		this.inputDeltaAddedChangedKeys.addAll(inputDeltaAddedChangedKeys);
		this.inputDeltaDeletedKeys.addAll(inputDeltaDeletedKeys);
		this.schedulingReason = schedulingReason;
		this.rollbackId = rollbackId;
	}

	/**
	 * Constructor that extracts serializable versions of the key stores. Takes a List of {@link KeyDelta}s instead of a
	 * {@link KeyDelta}.
	 */
	public DetailedWorkerLog(long timestamp, Collection<LoggingEventTransport> loggingEvents,
			ETriggerExecutionResult processorState, List<KeyDelta> inputDeltas, String schedulingReason,
			UUID rollbackId) {
		super(timestamp, loggingEvents);
		this.processorState = processorState;
		// Null input deltas leave both key lists empty. Keys from several deltas are concatenated
		// in list order, and duplicates are kept.
		if (inputDeltas != null) {
			for (KeyDelta inputDelta : inputDeltas) {
				inputDeltaAddedChangedKeys.addAll(inputDelta.getAddedOrChangedKeysAsStrings());
				inputDeltaDeletedKeys.addAll(inputDelta.getDeletedKeysAsStrings());
			}
		}
		this.schedulingReason = schedulingReason;
		this.rollbackId = rollbackId;
	}

	/** Returns the processor state. */
	public ETriggerExecutionResult getProcessorState() {
		return processorState;
	}

	/** Returns the scheduling reason. */
	public String getSchedulingReason() {
		return schedulingReason;
	}

	/** {@inheritDoc} */
	@Override
	protected Stream<String> getFilterCriteria() {
		// A null processor state throws here. A null scheduling reason is dropped by matches().
		// The rollback ID and delta keys are not searchable.
		return Stream.concat(super.getFilterCriteria(), Stream.of(processorState.name(), schedulingReason));
	}

	/**
	 * Appends a formatted string representation of the entry to the given {@link StringBuilder} instance.
	 */
	@Override
	protected void appendFields(StringBuilder builder) {
		// The output is the same as the base implementation. State, reason, keys and rollback ID
		// do not appear in the formatted entry.
		for (LoggingEventTransport event : getLoggingEvents()) {
			builder.append("  ").append(event.getLevel()).append(" ");
			builder.append("  ").append(event.getMessage());
			builder.append("\n");
		}
	}
}
