/*
 * Gathers the multipart form fields of a backup import request into one bean: uploaded backup
 * parts or a server-side path, plus four optional switches. The switches are held as nullable
 * Boolean, and each of the four getters maps null to false, so callers see a plain boolean whether
 * or not the field was sent.
 */
package com.melnevo.service.admin.backup;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.Optional;

import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataParam;

public class BackupImportParameters {

    /**
     * Each file sent under the backup field becomes one body part, so several archives can arrive
     * in one request.
     */
    @Parameter(description = "The backups to import.")
    @ArraySchema(schema = @Schema(type = "string", format = "binary"))
    @FormDataParam("backup")
    private List<FormDataBodyPart> backup;

    /**
     * The path and the uploaded parts are separate fields; this bean does not check whether one,
     * both or neither was sent.
     */
    @Parameter(description = "Path to the backup")
    @FormDataParam("backup-path")
    private String backupPath;

    @Parameter(description = "Whether to enable shadow mode right after import.")
    @FormDataParam("shadow-mode")
    private Boolean enableShadowMode;

    @Parameter(description = "Whether to skip the project creation and only import backup data into existing projects.")
    @FormDataParam("skip-project-creation")
    private Boolean skipProjectCreation;

    @Parameter(description = "Whether to skip the project validation on import")
    @FormDataParam("skip-project-validation")
    private Boolean skipProjectValidation;

    @Parameter(description = "Whether to skip importing global data")
    @FormDataParam("skip-global-data-import")
    private Boolean skipGlobalDataImport;

    public List<FormDataBodyPart> getBackup() {
        return backup;
    }

    public void setBackup(List<FormDataBodyPart> backup) {
        this.backup = backup;
    }

    public String getBackupPath() {
        return backupPath;
    }

    public void setBackupPath(String backupPath) {
        this.backupPath = backupPath;
    }

    /**
     * An absent field (null) reads as false, and the setters take primitives, so a switch is never
     * null again once set.
     */
    public boolean isEnableShadowMode() {
        return Optional.ofNullable(enableShadowMode).orElse(false);
    }

    public void setEnableShadowMode(boolean enableShadowMode) {
        this.enableShadowMode = enableShadowMode;
    }

    public boolean isSkipProjectCreation() {
        return Optional.ofNullable(skipProjectCreation).orElse(false);
    }

    public void setSkipProjectCreation(boolean skipProjectCreation) {
        this.skipProjectCreation = skipProjectCreation;
    }

    public boolean isSkipProjectValidation() {
        return Optional.ofNullable(skipProjectValidation).orElse(false);
    }

    public void setSkipProjectValidation(boolean skipProjectValidation) {
        this.skipProjectValidation = skipProjectValidation;
    }

    public boolean isSkipGlobalDataImport() {
        return Optional.ofNullable(skipGlobalDataImport).orElse(false);
    }

    public void setSkipGlobalDataImport(boolean skipGlobalDataImport) {
        this.skipGlobalDataImport = skipGlobalDataImport;
    }
}
