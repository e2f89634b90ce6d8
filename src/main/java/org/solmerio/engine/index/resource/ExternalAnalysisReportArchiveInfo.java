package org.solmerio.engine.index.resource;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * This class represents meta data for an external analysis report that can be stored in the archive index.
 */
@ExportToTypeScript
@IndexValueClass
public class ExternalAnalysisReportArchiveInfo implements Serializable {

	/**
	 * Instances are serialized into info entries, so changing this value or the fields makes
	 * stored entries unreadable.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * These shared constants keep the JSON names of the fields and the creator parameters
	 * identical.
	 */
	private static final String FILENAME_PROPERTY = "filename";
	private static final String CONTENT_PREVIEW_PROPERTY = "contentPreview";
	private static final String REPORT_INDEX_PROPERTY = "reportIndex";

	@JsonProperty(FILENAME_PROPERTY)
	private final String filename;

	@JsonProperty(CONTENT_PREVIEW_PROPERTY)
	private final String contentPreview;

	@JsonProperty(REPORT_INDEX_PROPERTY)
	private final int reportIndex;

	/**
	 * Jackson builds instances through this constructor because all fields are final and have no
	 * setters.
	 */
	@JsonCreator
	public ExternalAnalysisReportArchiveInfo(
			@JsonProperty(FILENAME_PROPERTY) String filename,
			@JsonProperty(CONTENT_PREVIEW_PROPERTY) String contentPreview,
			@JsonProperty(REPORT_INDEX_PROPERTY) int reportIndex) {
		this.filename = filename;
		this.contentPreview = contentPreview;
		this.reportIndex = reportIndex;
	}

	/**
	 * Returns filename for the report.
	 */
	public String getFilename() {
		return filename;
	}

	/**
	 * Returns index of the report.
	 */
	public int getReportIndex() {
		return reportIndex;
	}

}
