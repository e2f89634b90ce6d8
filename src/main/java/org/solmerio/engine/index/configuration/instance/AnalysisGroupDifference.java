package org.solmerio.engine.index.configuration.instance;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * A record that holds diff information generated for a {@link AnalysisGroup}.
 */
public record AnalysisGroupDifference(
		@JsonProperty("name") String name,
		@JsonProperty("addedChecks") List<String[]> addedChecks,
		@JsonProperty("removedChecks") List<String[]> removedChecks,
		@JsonProperty("changedCheckOption") List<String[]> changedCheckOption) {

	/**
	 * Returns whether this difference contains no changes.
	 */
	public boolean isEmpty() {
		// The name is not compared, so a group counts as unchanged when no check was added,
		// removed or had an option changed. All three lists must be non-null.
		return addedChecks.isEmpty() && removedChecks.isEmpty() && changedCheckOption.isEmpty();
	}
}
