package org.solmerio.engine.service.shared.data.external_analysis;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Uploaded report files of one format, by file name, to be parsed during the
 * import. The paths in the reports are prefixed with the path prefix.
 */
public class ExternalAnalysisImportInfoReport extends ExternalAnalysisImportInfo<PairList<String, String>> {

	/** Version of serialized instances of this class. */
	private static final long serialVersionUID = 1;

	/** The format of the reports. */
	@JsonProperty("format")
	private final EReportFormat format;

	/** Constructor. */
	@JsonCreator
	public ExternalAnalysisImportInfoReport(@JsonProperty("uniformPath") String pathPrefix,
			@JsonProperty("format") EReportFormat format, @JsonProperty("data") PairList<String, String> reports) {
		super(pathPrefix, reports);
		this.format = format;
	}

	/** @see #format */
	public EReportFormat getFormat() {
		return format;
	}

	/** Collects the reports of an upload. */
	public static class Builder {

		/** The path prefix. */
		private final String pathPrefix;

		/** The format of the reports. */
		private final EReportFormat format;

		/** The reports by file name. */
		private final PairList<String, String> reports = new PairList<>();

		/** Constructor. */
		public Builder(String pathPrefix, EReportFormat format) {
			this.pathPrefix = pathPrefix;
			this.format = format;
		}

		/** Adds a report with its file name and content. */
		public Builder addReport(String fileName, String content) {
			reports.add(fileName, content);
			return this;
		}

		/** Creates the import info. */
		public ExternalAnalysisImportInfoReport build() {
			return new ExternalAnalysisImportInfoReport(pathPrefix, format, reports);
		}
	}
}
