/*
 * Collects the form fields of a backup export request into one bean that JAX-RS fills through
 * @BeanParam. It holds flags for global data, Git labeling info and pending upload sessions, the
 * set of projects, an optional target path, and five parallel lists describing rules for exporting
 * external data. The lists are matched by position, so the i-th granularity, target, date, branch
 * pattern and partition pattern together form rule i. getExternalUploadExportOption validates them
 * and turns them into option objects, failing the request with 400 on a count mismatch or a bad
 * value.
 */
package com.melnevo.service.admin.backup;

import com.melnevo.index.backup.write.EExternalDataExportGranularity;
import com.melnevo.index.backup.write.EExternalDataExportTarget;
import com.melnevo.index.backup.write.ExternalUploadExportOption;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.FormParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.shared.PublicProjectId;

public class BackupExportParameters {
    /**
     * As a primitive, this reads false when the field is missing from the form.
     */
    @Schema(description = "Include global data in the backup.")
    @FormParam("backup-global")
    private boolean includeGlobalData;

    /**
     * Repeated include-project fields fill this set, so a project ID sent twice yields a single
     * entry.
     */
    @Schema(description = "Include project data in the backup. May be present multiple times.")
    @FormParam("include-project")
    private Set<PublicProjectId> includedProjects;

    /**
     * When this is null or empty, BackupExportService substitutes a location in the temporary file
     * index named by the backup ID.
     */
    @Schema(description = "The backup path. If this is not set, a new internal path will be generated.")
    @FormParam("backup-path")
    private String backupPath;

    @Schema(description = "Include information about pending sessions for external uploads. Default: false.")
    @FormParam("include-pending-external-upload-sessions")
    @DefaultValue("false")
    private boolean includePendingExternalUploadSessions;

    @Schema(description = "Include information about branch labels associated with Git commits. Default: false.")
    @FormParam("include-git-labeling-info")
    @DefaultValue("false")
    private boolean includeGitLabelingInfo;

    /**
     * Each rule field may repeat, and its values pair with those of the other four rule lists by
     * position only.
     */
    @Schema(description = "The granularity to apply for export of external data (DISCARD, DAILY, WEEKLY, PRESERVE). May be present multiple times.")
    @FormParam("export-option-granularity")
    private List<EExternalDataExportGranularity> exportOptionGranularities = new ArrayList<>();

    @Schema(description = "The target to apply for export of external data. May be present multiple times.")
    @FormParam("export-option-target")
    private List<EExternalDataExportTarget> exportOptionTargets = new ArrayList<>();

    /**
     * Dates stay strings here and are parsed only when the rules are built, each becoming the
     * rule's before-timestamp.
     */
    @Schema(description = "The start date for export of external data. May be present multiple times.")
    @FormParam("export-option-date")
    private List<String> exportOptionDates = new ArrayList<>();

    /**
     * Branch and partition patterns are only checked to compile as Java regular expressions; the
     * rules keep the raw strings.
     */
    @Schema(description = "The branch (pattern) for which rules are applied. May be present multiple times.")
    @FormParam("export-option-branch")
    private List<String> exportOptionBranches = new ArrayList<>();

    @Schema(description = "The partition (pattern) for which rules are applied. May be present multiple times.")
    @FormParam("export-option-partition")
    private List<String> exportOptionPartitions = new ArrayList<>();

    public boolean isIncludeGlobalData() {
        return includeGlobalData;
    }

    public void setIncludeGlobalData(boolean includeGlobalData) {
        this.includeGlobalData = includeGlobalData;
    }

    public Set<PublicProjectId> getIncludedProjects() {
        return includedProjects;
    }

    public void setIncludedProjects(Set<PublicProjectId> includedProjects) {
        this.includedProjects = includedProjects;
    }

    public boolean isIncludeGitLabelingInfo() {
        return includeGitLabelingInfo;
    }

    public boolean isIncludePendingExternalUploadSessions() {
        return includePendingExternalUploadSessions;
    }

    public void setIncludeGitLabelingInfo(boolean includeGitLabelingInfo) {
        this.includeGitLabelingInfo = includeGitLabelingInfo;
    }

    public void setIncludePendingExternalUploadSessions(boolean includePendingExternalUploadSessions) {
        this.includePendingExternalUploadSessions = includePendingExternalUploadSessions;
    }

    public String getBackupPath() {
        return backupPath;
    }

    public void setBackupPath(String backupPath) {
        this.backupPath = backupPath;
    }

    /**
     * Builds one option per rule index. Two granularities with one date fail the size check, and
     * the whole request gets 400. With no rule fields at all, count is 0 and an empty list is
     * returned.
     */
    public List<ExternalUploadExportOption> getExternalUploadExportOption() {
        int count = exportOptionGranularities.size();
        if (exportOptionTargets.size() != count ||
                exportOptionDates.size() != count ||
                exportOptionBranches.size() != count ||
                exportOptionPartitions.size() != count) {
            throw new BadRequestException(
                    "Did not receive complete export rules. For some parts there were more instances than for the others."
            );
        }
        List<ExternalUploadExportOption> options = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            String exportOptionDate = exportOptionDates.get(i);
            // A date that ConnectorUtils cannot turn into a timestamp yields an empty Optional,
            // which becomes a 400 quoting the bad string.
            long beforeTimestamp = ConnectorUtils.getTimestampForDate(exportOptionDate)
                    .orElseThrow(() -> new BadRequestException("Failed to parse '" + exportOptionDate + "' as a date."));
            String branchPattern = exportOptionBranches.get(i);
            try {
                // The compiled pattern is discarded; compiling only proves the string is valid,
                // and the 400 message carries the regex parser's own error text.
                Pattern.compile(branchPattern);
            } catch (PatternSyntaxException e) {
                throw new BadRequestException("Invalid branch pattern provided for rule: " + branchPattern + ". " + e.getMessage(), e);
            }
            String partitionPattern = exportOptionPartitions.get(i);
            try {
                Pattern.compile(partitionPattern);
            } catch (PatternSyntaxException e) {
                throw new BadRequestException("Invalid partition pattern provided for rule: " + partitionPattern + ". " + e.getMessage(), e);
            }
            // Rule i takes the i-th value of every list. The first invalid rule stops the loop, so
            // no partial list is ever returned.
            options.add(new ExternalUploadExportOption(exportOptionGranularities.get(i), exportOptionTargets.get(i), beforeTimestamp, branchPattern, partitionPattern));
        }
        return options;
    }
}
