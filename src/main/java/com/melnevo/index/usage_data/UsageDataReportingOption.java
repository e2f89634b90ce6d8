package com.melnevo.index.usage_data;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Which parts of the usage data the administrator agreed to report. */
@ExportToTypeScript
public class UsageDataReportingOption {

	/** Whether the number of users, projects and the server version are reported. */
	@JsonProperty("reportUsageStatistics")
	private boolean reportUsageStatistics = true;

	/** Whether the numbers of active committers are reported. */
	@JsonProperty("reportCommitterStatistics")
	private boolean reportCommitterStatistics = false;

	/** @see #reportUsageStatistics */
	public boolean isReportUsageStatistics() {
		return reportUsageStatistics;
	}

	/** @see #reportUsageStatistics */
	public UsageDataReportingOption setReportUsageStatistics(boolean reportUsageStatistics) {
		this.reportUsageStatistics = reportUsageStatistics;
		return this;
	}

	/** @see #reportCommitterStatistics */
	public boolean isReportCommitterStatistics() {
		return reportCommitterStatistics;
	}

	/** @see #reportCommitterStatistics */
	public UsageDataReportingOption setReportCommitterStatistics(boolean reportCommitterStatistics) {
		this.reportCommitterStatistics = reportCommitterStatistics;
		return this;
	}
}
