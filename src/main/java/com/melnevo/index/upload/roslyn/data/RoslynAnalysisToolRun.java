package com.melnevo.index.upload.roslyn.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashMap;
import java.util.Map;

/** One run of the Roslyn analyzers in a Roslyn error log, with its rules by ID. */
public class RoslynAnalysisToolRun {

	/** The rules by ID. */
	@JsonProperty("rules")
	private final Map<String, RoslynRule> rules;

	/** Constructor. */
	@JsonCreator
	public RoslynAnalysisToolRun(@JsonProperty("rules") Map<String, RoslynRule> rules) {
		this.rules = rules == null ? new LinkedHashMap<>() : rules;
	}

	/** @see #rules */
	public Map<String, RoslynRule> getRules() {
		return rules;
	}
}
