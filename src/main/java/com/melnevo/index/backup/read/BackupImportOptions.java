package com.melnevo.index.backup.read;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/** What a backup import does and where it reads the backups from. */
public class BackupImportOptions implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Whether the projects of the backup are created (otherwise their data goes into existing projects). */
	@JsonProperty("createProjects")
	private boolean createProjects = true;

	/** Whether the validation of created projects is skipped. */
	@JsonProperty("skipValidation")
	private boolean skipValidation = false;

	/** Whether the global data of the backup is imported. */
	@JsonProperty("importGlobalData")
	private boolean importGlobalData = false;

	/** Whether shadow mode is enabled after the import. */
	@JsonProperty("enableShadowMode")
	private boolean enableShadowMode = false;

	/** Whether the imported backup files are deleted afterwards (uploaded temporary copies). */
	@JsonProperty("deleteAfterImport")
	private boolean deleteAfterImport = false;

	/** The backups to import. */
	@JsonProperty("importUris")
	private final ArrayList<URI> importUris = new ArrayList<>();

	/** @see #createProjects */
	public boolean isCreateProjects() {
		return createProjects;
	}

	/** @see #createProjects */
	public BackupImportOptions setCreateProjects(boolean createProjects) {
		this.createProjects = createProjects;
		return this;
	}

	/** @see #skipValidation */
	public boolean isSkipValidation() {
		return skipValidation;
	}

	/** @see #skipValidation */
	public BackupImportOptions setSkipValidation(boolean skipValidation) {
		this.skipValidation = skipValidation;
		return this;
	}

	/** @see #importGlobalData */
	public boolean isImportGlobalData() {
		return importGlobalData;
	}

	/** @see #importGlobalData */
	public BackupImportOptions setImportGlobalData(boolean importGlobalData) {
		this.importGlobalData = importGlobalData;
		return this;
	}

	/** @see #enableShadowMode */
	public boolean isEnableShadowMode() {
		return enableShadowMode;
	}

	/** @see #enableShadowMode */
	public BackupImportOptions setEnableShadowMode(boolean enableShadowMode) {
		this.enableShadowMode = enableShadowMode;
		return this;
	}

	/** @see #deleteAfterImport */
	public boolean isDeleteAfterImport() {
		return deleteAfterImport;
	}

	/** @see #deleteAfterImport */
	public BackupImportOptions setDeleteAfterImport(boolean deleteAfterImport) {
		this.deleteAfterImport = deleteAfterImport;
		return this;
	}

	/** Adds a backup to import. */
	public BackupImportOptions addImportUri(URI uri) {
		importUris.add(uri);
		return this;
	}

	/** Returns the backups to import. */
	public List<URI> getImportUris() {
		return importUris;
	}
}
