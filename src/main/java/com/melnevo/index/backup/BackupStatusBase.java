package com.melnevo.index.backup;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.index.shared.PublicProjectId;

/** Status of a backup export or import job, stored while and after the job runs. */
public abstract class BackupStatusBase implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The current status. */
	@JsonProperty("status")
	private EBackupStatus status = EBackupStatus.IN_PROGRESS;

	/** Message describing the outcome. */
	@JsonProperty("statusMessage")
	private String statusMessage = "Scheduled";

	/** When the job was created. */
	@JsonProperty("startDate")
	private final Date startDate = new Date();

	/** When the job finished, <code>null</code> while it runs. */
	@JsonProperty("endDate")
	private Date endDate;

	/** Log messages of the job. */
	@JsonProperty("logs")
	private final ArrayList<LoggingEventTransport> logs = new ArrayList<>();

	/** Returns the current status. */
	public EBackupStatus getStatus() {
		return status;
	}

	/** Returns the message describing the outcome. */
	public String getStatusMessage() {
		return statusMessage;
	}

	/** Returns when the job was created. */
	public Date getStartDate() {
		return startDate;
	}

	/** Returns when the job finished, <code>null</code> while it runs. */
	public Date getEndDate() {
		return endDate;
	}

	/** Returns the log messages of the job. */
	public List<LoggingEventTransport> getLogs() {
		return logs;
	}

	/** Adds a log message. */
	public void addLog(ELogLevel level, String message) {
		logs.add(new LoggingEventTransport(message, level, System.currentTimeMillis()));
	}

	/** Marks the job as running with the given message. */
	public void setInProgress(String message) {
		status = EBackupStatus.IN_PROGRESS;
		statusMessage = message;
	}

	/** Marks the job as successfully finished. */
	public void setSuccess(String message) {
		finish(EBackupStatus.SUCCESS, message);
	}

	/** Marks the job as failed and logs the message as error. */
	public void setFailure(String message) {
		addLog(ELogLevel.ERROR, message);
		finish(EBackupStatus.FAILURE, message);
	}

	private void finish(EBackupStatus finalStatus, String message) {
		status = finalStatus;
		statusMessage = message;
		endDate = new Date();
	}

	/**
	 * Returns the project if the backup contains exactly this project and no global data (so that the project's
	 * backup permission suffices to see the status).
	 */
	@JsonIgnore
	public abstract Optional<PublicProjectId> getSingleProjectId();
}
