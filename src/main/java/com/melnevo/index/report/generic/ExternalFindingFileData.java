package com.melnevo.index.report.generic;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.service.api.util.IExternalUploadRequestPart;

/** The findings of one file in the generic external findings format. */
public class ExternalFindingFileData implements IExternalUploadRequestPart {

	/** The path of the file. */
	@JsonProperty("path")
	private final String path;

	/** The findings in the file. */
	@JsonProperty("findings")
	private final List<ExternalFindingData> findings;

	/** Constructor. */
	@JsonCreator
	public ExternalFindingFileData(@JsonProperty("path") String path,
			@JsonProperty("findings") List<ExternalFindingData> findings) {
		this.path = path;
		this.findings = findings == null ? new ArrayList<>() : findings;
	}

	/** @see #path */
	public String getPath() {
		return path;
	}

	/** @see #findings */
	public List<ExternalFindingData> getFindings() {
		return findings;
	}

	/** One finding: its type, message and line region (lines are 1-based and inclusive). */
	public static class ExternalFindingData {

		/** The ID of the finding type as registered in the external findings descriptions. */
		@JsonProperty("findingTypeId")
		private final String findingTypeId;

		/** The message. */
		@JsonProperty("message")
		private final String message;

		/** The first line. */
		@JsonProperty("startLine")
		private final int startLine;

		/** The last line; the start line if not given. */
		@JsonProperty("endLine")
		private final Integer endLine;

		/** Constructor. */
		@JsonCreator
		public ExternalFindingData(@JsonProperty("findingTypeId") String findingTypeId,
				@JsonProperty("message") String message, @JsonProperty("startLine") int startLine,
				@JsonProperty("endLine") Integer endLine) {
			this.findingTypeId = findingTypeId;
			this.message = message;
			this.startLine = startLine;
			this.endLine = endLine;
		}

		/** @see #findingTypeId */
		public String getFindingTypeId() {
			return findingTypeId;
		}

		/** @see #message */
		public String getMessage() {
			return message;
		}

		/** @see #startLine */
		public int getStartLine() {
			return startLine;
		}

		/** @see #endLine */
		public int getEndLine() {
			if (endLine == null) {
				return startLine;
			}
			return endLine;
		}
	}
}
