package com.melnevo.index.backup.read;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.backup.BackupStatusBase;
import com.melnevo.index.backup.EBackupStatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.index.shared.PublicProjectId;

/** Status of a backup import, with the progress of each project. */
public class BackupImportStatus extends BackupStatusBase {

	private static final long serialVersionUID = 1L;

	/** The options of the import. */
	@JsonProperty("backupImportOptions")
	private final BackupImportOptions backupImportOptions;

	/** The progress of each project found in the backups. */
	@JsonProperty("projectProgress")
	private final ArrayList<ImportProgress> projectProgress = new ArrayList<>();

	/** Constructor. */
	public BackupImportStatus(BackupImportOptions backupImportOptions) {
		this.backupImportOptions = backupImportOptions;
	}

	/** Returns the options of the import. */
	public BackupImportOptions getBackupImportOptions() {
		return backupImportOptions;
	}

	/** Returns the progress of each project found in the backups. */
	public List<ImportProgress> getProjectProgress() {
		return projectProgress;
	}

	/** Starts the progress of the given project. */
	public ImportProgress startProject(PublicProjectId project) {
		ImportProgress progress = new ImportProgress(project);
		projectProgress.add(progress);
		return progress;
	}

	/** Returns the projects whose import succeeded. */
	public List<PublicProjectId> getImportedProjects() {
		List<PublicProjectId> projects = new ArrayList<>();
		for (ImportProgress progress : projectProgress) {
			if (progress.getStatus() == EBackupStatus.SUCCESS) {
				projects.add(progress.getProject());
			}
		}
		return projects;
	}

	@Override
	public Optional<PublicProjectId> getSingleProjectId() {
		if (backupImportOptions.isImportGlobalData() || projectProgress.size() != 1) {
			return Optional.empty();
		}
		return Optional.of(projectProgress.get(0).getProject());
	}

	/** The import progress of a single project. */
	public static class ImportProgress implements Serializable {

		private static final long serialVersionUID = 1L;

		/** The project. */
		@JsonProperty("project")
		private final PublicProjectId project;

		/** Its status. */
		@JsonProperty("status")
		private EBackupStatus status = EBackupStatus.IN_PROGRESS;

		/** Message describing the outcome. */
		@JsonProperty("statusMessage")
		private String statusMessage = "Importing";

		/** Log messages. */
		@JsonProperty("logs")
		private final ArrayList<LoggingEventTransport> logs = new ArrayList<>();

		/** Constructor. */
		public ImportProgress(PublicProjectId project) {
			this.project = project;
		}

		/** Returns the project. */
		public PublicProjectId getProject() {
			return project;
		}

		/** Returns the status. */
		public EBackupStatus getStatus() {
			return status;
		}

		/** Returns the message describing the outcome. */
		public String getStatusMessage() {
			return statusMessage;
		}

		/** Returns the log messages. */
		public List<LoggingEventTransport> getLogs() {
			return logs;
		}

		/** Adds a log message. */
		public void addLog(ELogLevel level, String message) {
			logs.add(new LoggingEventTransport(message, level, System.currentTimeMillis()));
		}

		/** Marks the project as imported. */
		public void setSuccess(String message) {
			status = EBackupStatus.SUCCESS;
			statusMessage = message;
		}

		/** Marks the project's import as failed. */
		public void setFailure(String message) {
			addLog(ELogLevel.ERROR, message);
			status = EBackupStatus.FAILURE;
			statusMessage = message;
		}
	}
}
