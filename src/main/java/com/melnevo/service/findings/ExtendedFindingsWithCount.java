/*
 * A JSON response that pairs one page of findings with tasks and the counts carried by a
 * FindingsWithCount. It also carries the total result size, whether any finding in the whole
 * result has tasks, and the property keys shared by every finding. from() computes the last three
 * from all findings rather than the page.
 */
package com.melnevo.service.findings;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.findings.calculation.FindingsWithCount;

import java.util.List;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

@ExportToTypeScript
record ExtendedFindingsWithCount(
		@JsonProperty("findings") List<TrackedFindingWithTasks> findings,
		@JsonProperty("nonBlacklistedFindingsCount") int nonBlacklistedFindingsCount,
		@JsonProperty("toleratedFindingsCount") int toleratedFindingsCount,
		@JsonProperty("falsePositivesCount") int falsePositivesCount,
		@JsonProperty("nextStartIndex") @Nullable Integer nextStartIndex,
		@JsonProperty("resultSize") int resultSize,
		@JsonProperty("hasFindingsWithTasks") boolean hasFindingsWithTasks,
		@JsonProperty("commonProperties") List<String> commonProperties
) {
	static ExtendedFindingsWithCount from(FindingsWithCount findingsWithCount,
	                                                    List<TrackedFindingWithTasks> allFindings,
	                                                    List<TrackedFindingWithTasks> paginatedFindingsWithTask,
	                                                    @Nullable Integer nextStartIndex) {
		// Checks all findings, so the flag is true even when the finding with tasks is not on the
		// current page.
		boolean hasFindingsWithTasks = allFindings.stream()
				.anyMatch(finding -> finding.getNumberOfTasks() > 0);
		List<String> commonProperties = getCommonFindingProperties(allFindings);
		return new ExtendedFindingsWithCount(paginatedFindingsWithTask,
				findingsWithCount.getNonBlacklistedFindingsCount(),
				findingsWithCount.getToleratedFindingsCount(),
				findingsWithCount.getFalsePositivesCount(), nextStartIndex, allFindings.size(),
				hasFindingsWithTasks, commonProperties);
	}

	private static List<String> getCommonFindingProperties(List<TrackedFindingWithTasks> findings) {
		if (findings.isEmpty()) {
			return List.of();
		}
		// The set starts with the first finding's keys and is intersected with each finding's
		// keys. For example, {a,b} and {b,c} leave {b}. The result is sorted so the output is
		// stable.
		Set<String> properties = Set.copyOf(findings.get(0).getProperties().keySet());
		for (TrackedFindingWithTasks finding : findings) {
			properties = CollectionUtils.intersectionSet(properties, finding.getProperties().keySet());
		}
		return CollectionUtils.sort(properties);
	}
}
