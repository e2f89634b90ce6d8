package org.solmerio.engine.service.shared.data.external_analysis;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;

/**
 * External findings of a file, and tracked findings of the file that the
 * import refers to (e.g. to resolve or comment on them).
 */
public class ExternalAnalysisImportInfoFindings extends ExternalAnalysisImportInfo<List<DetachedFinding>> {

	/** Version of serialized instances of this class. */
	private static final long serialVersionUID = 1;

	/** The tracked findings the import refers to. */
	@JsonProperty("trackedFindings")
	private final List<TrackedFinding> trackedFindings;

	/** Constructor. */
	public ExternalAnalysisImportInfoFindings(String uniformPath, List<DetachedFinding> findings) {
		this(uniformPath, findings, new ArrayList<>());
	}

	/** Constructor. */
	@JsonCreator
	public ExternalAnalysisImportInfoFindings(@JsonProperty("uniformPath") String uniformPath,
			@JsonProperty("data") List<DetachedFinding> findings,
			@JsonProperty("trackedFindings") List<TrackedFinding> trackedFindings) {
		super(uniformPath, new ArrayList<>(findings));
		this.trackedFindings = trackedFindings == null ? new ArrayList<>() : new ArrayList<>(trackedFindings);
	}

	/** @see #trackedFindings */
	public List<TrackedFinding> getTrackedFindings() {
		return trackedFindings;
	}
}
