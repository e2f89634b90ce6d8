package com.melnevo.index.utils;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Base class of the runs of jobs that a service starts asynchronously: who started the job when, its status and
 * the stack of the processes it is working on (outermost last).
 */
public abstract class AsyncServiceJobRun implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The id of the job. */
	@JsonProperty("id")
	private final String id;

	/** The name of the user who started the job. */
	@JsonProperty("username")
	private final String username;

	/** The time the job was started (milliseconds since the epoch). */
	@JsonProperty("startTimestamp")
	private final long startTimestamp;

	/** Description of the current process of the job. */
	@JsonProperty("description")
	protected String description;

	/** The status of the job. */
	@JsonProperty("status")
	protected EJobStatus status;

	/** The progress of the processes the job is working on, innermost first. */
	@JsonProperty("progressStack")
	protected List<ProcessProgress> progressStack;

	/** Constructor for a new scheduled job with a random id. */
	protected AsyncServiceJobRun(String username, long startTimestamp, String description) {
		this.id = UUID.randomUUID().toString();
		this.username = username;
		this.startTimestamp = startTimestamp;
		this.description = description;
		this.status = EJobStatus.SCHEDULED;
		this.progressStack = new ArrayList<>();
	}

	/** Copy constructor. */
	protected AsyncServiceJobRun(AsyncServiceJobRun other) {
		this.id = other.id;
		this.username = other.username;
		this.startTimestamp = other.startTimestamp;
		this.description = other.description;
		this.status = other.status;
		this.progressStack = new ArrayList<>(other.progressStack);
	}

	/** @see #id */
	public String getId() {
		return id;
	}

	/** @see #username */
	public String getUsername() {
		return username;
	}

	/** @see #startTimestamp */
	public long getStartTimestamp() {
		return startTimestamp;
	}

	/** @see #status */
	public EJobStatus getStatus() {
		return status;
	}

	/** The status of a job. */
	public enum EJobStatus {

		/** The job waits to be run. */
		SCHEDULED,

		/** The job is running. */
		RUNNING,

		/** The job has finished. */
		DONE,

		/** The job has failed. */
		FAILED
	}

	/** The progress of a process: its description, the current step and the number of steps. */
	public record ProcessProgress(@JsonProperty("processDescription") String processDescription,
			@JsonProperty("step") int step, @JsonProperty("maxSteps") int maxSteps) implements Serializable {
	}
}
