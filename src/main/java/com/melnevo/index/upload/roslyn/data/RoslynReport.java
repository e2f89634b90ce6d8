package com.melnevo.index.upload.roslyn.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/** A Roslyn error log (SARIF 1.0, as written by the compiler's /errorlog option): its runs. */
public class RoslynReport {

	/** The runs. */
	@JsonProperty("runs")
	private final List<RoslynAnalysisToolRun> runs;

	/** Constructor. */
	@JsonCreator
	public RoslynReport(@JsonProperty("runs") List<RoslynAnalysisToolRun> runs) {
		this.runs = runs == null ? new ArrayList<>() : runs;
	}

	/** @see #runs */
	public List<RoslynAnalysisToolRun> getRuns() {
		return runs;
	}
}
