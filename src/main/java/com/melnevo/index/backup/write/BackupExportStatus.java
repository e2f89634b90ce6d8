/*
 * Export status that keeps the export options and derives from them whether the export concerns
 * exactly one project.
 */
package com.melnevo.index.backup.write;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.backup.BackupStatusBase;

import java.util.Optional;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Status of a backup export. */
public class BackupExportStatus extends BackupStatusBase {

	private static final long serialVersionUID = 1L;

	/** The options of the export. */
	@JsonProperty("backupExportOptions")
	private final BackupExportOptions backupExportOptions;

	/** Constructor. */
	public BackupExportStatus(BackupExportOptions backupExportOptions) {
		this.backupExportOptions = backupExportOptions;
	}

	/** Returns the options of the export. */
	public BackupExportOptions getBackupExportOptions() {
		return backupExportOptions;
	}

	@Override
	public Optional<PublicProjectId> getSingleProjectId() {
		// Returns empty when global data is exported or when the included set holds zero or
		// several projects; for example, two projects give empty.
		if (backupExportOptions.isExportGlobalData() || backupExportOptions.getAllIncludedProjects().size() != 1) {
			return Optional.empty();
		}
		// The set holds exactly one project at this point, so getAny returns that project.
		return Optional.of(CollectionUtils.getAny(backupExportOptions.getAllIncludedProjects()));
	}
}
