package com.melnevo.index.report;

import com.melnevo.index.report.parser.IReportParser;
import com.melnevo.index.report.parser.ReportParserBase;

import jakarta.ws.rs.BadRequestException;

import org.solmerio.engine.index.shared.EReportFormat;

/**
 * Creates the parser for a report format. The reports of an upload are kept raw in the session; the parser created
 * here checks that the project can take reports of the format.
 */
public class ReportParserFactory {

	/**
	 * Returns a parser for the format.
	 *
	 * @throws BadRequestException
	 *             if reports of the format cannot be uploaded.
	 */
	public static IReportParser createParser(EReportFormat format) throws BadRequestException {
		if (format == null) {
			throw new BadRequestException("No report format given.");
		}
		if (!format.isAllowedForUpload()) {
			throw new BadRequestException("Upload format is not supported by Melnevo: " + format.getReadableName());
		}
		return new ReportParserBase() {
			// reports of the upload formats need no analysis or tool beyond the project's defaults
		};
	}
}
