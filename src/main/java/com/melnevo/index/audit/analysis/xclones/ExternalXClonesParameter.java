package com.melnevo.index.audit.analysis.xclones;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The parameters of the detection of clones between a project and external code: the folder of the external code
 * on the server's disk, a pattern the (slash-separated) paths of its files must match and the minimal clone length
 * in units (statements).
 */
public class ExternalXClonesParameter {

	/** The default minimal clone length. */
	private static final int DEFAULT_MIN_CLONE_LENGTH = 10;

	/** The folder of the external code. */
	@JsonProperty("externalPath")
	private final String externalPath;

	/** The pattern the external files must match; all if empty. */
	@JsonProperty("includePattern")
	private final String includePattern;

	/** The minimal clone length in units. */
	@JsonProperty("minCloneLength")
	private final int minCloneLength;

	/** Constructor. */
	@JsonCreator
	public ExternalXClonesParameter(@JsonProperty("externalPath") String externalPath,
			@JsonProperty("includePattern") String includePattern,
			@JsonProperty("minCloneLength") Integer minCloneLength) {
		this.externalPath = externalPath;
		this.includePattern = includePattern == null ? "" : includePattern;
		this.minCloneLength = minCloneLength == null || minCloneLength <= 0 ? DEFAULT_MIN_CLONE_LENGTH
				: minCloneLength;
	}

	/** Returns the folder of the external code. */
	public String getExternalPath() {
		return externalPath;
	}

	/** Returns the pattern the external files must match; all if empty. */
	public String getIncludePattern() {
		return includePattern;
	}

	/** Returns the minimal clone length in units. */
	public int getMinCloneLength() {
		return minCloneLength;
	}
}
