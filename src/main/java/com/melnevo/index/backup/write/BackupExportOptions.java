package com.melnevo.index.backup.write;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.PublicProjectId;

/** What a backup export contains and where it is written to. */
public class BackupExportOptions implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Whether the global data (users, permissions, settings, ...) is exported. */
	@JsonProperty("exportGlobalData")
	private boolean exportGlobalData;

	/** The target path or URI of the backup. */
	@JsonProperty("backupTarget")
	private String backupTarget;

	/** The projects to export. */
	@JsonProperty("includedProjects")
	private final LinkedHashSet<PublicProjectId> includedProjects = new LinkedHashSet<>();

	/** Whether the branch labels of Git commits are exported. */
	@JsonProperty("includeGitLabelingInfo")
	private boolean includeGitLabelingInfo;

	/** Whether pending sessions of external uploads are exported. */
	@JsonProperty("includePendingExternalUploadSessions")
	private boolean includePendingExternalUploadSessions;

	/** The rules for exporting external upload data. */
	@JsonProperty("externalUploadExportOptions")
	private final ArrayList<ExternalUploadExportOption> externalUploadExportOptions = new ArrayList<>();

	/** @see #exportGlobalData */
	public boolean isExportGlobalData() {
		return exportGlobalData;
	}

	/** @see #exportGlobalData */
	public BackupExportOptions setExportGlobalData(boolean exportGlobalData) {
		this.exportGlobalData = exportGlobalData;
		return this;
	}

	/** @see #backupTarget */
	public String getBackupTarget() {
		return backupTarget;
	}

	/** @see #backupTarget */
	public BackupExportOptions setBackupTarget(String backupTarget) {
		this.backupTarget = backupTarget;
		return this;
	}

	/** Adds a project to export. */
	public BackupExportOptions addIncludedProject(PublicProjectId project) {
		includedProjects.add(project);
		return this;
	}

	/** Returns the projects to export. */
	@JsonIgnore
	public Set<PublicProjectId> getAllIncludedProjects() {
		return includedProjects;
	}

	/** @see #includeGitLabelingInfo */
	public boolean isIncludeGitLabelingInfo() {
		return includeGitLabelingInfo;
	}

	/** @see #includeGitLabelingInfo */
	public BackupExportOptions setIncludeGitLabelingInfo(boolean includeGitLabelingInfo) {
		this.includeGitLabelingInfo = includeGitLabelingInfo;
		return this;
	}

	/** @see #includePendingExternalUploadSessions */
	public boolean isIncludePendingExternalUploadSessions() {
		return includePendingExternalUploadSessions;
	}

	/** @see #includePendingExternalUploadSessions */
	public BackupExportOptions setIncludePendingExternalUploadSessions(boolean includePendingExternalUploadSessions) {
		this.includePendingExternalUploadSessions = includePendingExternalUploadSessions;
		return this;
	}

	/** Adds a rule for exporting external upload data. */
	public BackupExportOptions addExternalUploadExportOption(ExternalUploadExportOption option) {
		externalUploadExportOptions.add(option);
		return this;
	}

	/** Returns the rules for exporting external upload data. */
	public List<ExternalUploadExportOption> getExternalUploadExportOptions() {
		return externalUploadExportOptions;
	}
}
