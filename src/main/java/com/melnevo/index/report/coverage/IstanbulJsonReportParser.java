package com.melnevo.index.report.coverage;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.index.report.parser.ReportParserException;

/**
 * Reads coverage reports in the Istanbul JSON format: an object with one entry per covered file, each with its
 * statements ({@code statementMap}) and how often each was executed ({@code s}).
 */
public class IstanbulJsonReportParser {

	/** The mapper of the reports. */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	/** Reads the report. */
	public static IstanbulJson deserializeReportJson(String reportContent) throws ReportParserException {
		try {
			IstanbulJson report = MAPPER.readValue(reportContent, IstanbulJson.class);
			if (report == null) {
				throw new ReportParserException("The Istanbul report is empty.");
			}
			return report;
		} catch (JsonProcessingException e) {
			throw new ReportParserException("Invalid Istanbul JSON: " + e.getOriginalMessage(), e);
		}
	}

	/** An Istanbul JSON report: the coverage of each file, by the file's path. */
	public static class IstanbulJson extends HashMap<String, FileCoverage> {

		/** Version for serialization. */
		private static final long serialVersionUID = 1;
	}

	/** The coverage of a file. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class FileCoverage {

		/** The path of the file, as the report names it. */
		@JsonProperty("path")
		public String path;

		/** The statements, by statement ID. */
		@JsonProperty("statementMap")
		public Map<String, Range> statementMap;

		/** How often each statement was executed, by statement ID. */
		@JsonProperty("s")
		public Map<String, Integer> statementCounts;

		/** {@inheritDoc} */
		@Override
		public boolean equals(Object other) {
			return other instanceof FileCoverage that && Objects.equals(path, that.path)
					&& Objects.equals(statementMap, that.statementMap)
					&& Objects.equals(statementCounts, that.statementCounts);
		}

		/** {@inheritDoc} */
		@Override
		public int hashCode() {
			return Objects.hash(path, statementMap, statementCounts);
		}
	}

	/** A range in a file. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public record Range(@JsonProperty("start") Position start, @JsonProperty("end") Position end) {
	}

	/** A position in a file: a 1-based line and a 0-based column. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public record Position(@JsonProperty("line") int line, @JsonProperty("column") int column) {
	}
}
