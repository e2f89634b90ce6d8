package com.melnevo.index.findings.calculation;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;

/** Query parameters selecting a page of findings: the start index and the maximal number of findings. */
public class FindingsPaginationOptions {

	/** Index of the first finding to return. */
	@QueryParam("start")
	@Parameter(description = "The index of the first finding to return.")
	@DefaultValue("0")
	private int start;

	/** Maximal number of findings to return; negative for all. */
	@QueryParam("max")
	@Parameter(description = "The maximum number of findings to return. All findings are returned if this is negative or not given.")
	@DefaultValue("-1")
	private int max = -1;

	/** Index of the first finding after the last selected page, null if the page reached the end. */
	private @Nullable Integer nextStartIndex;

	/** Constructor needed for the {@link jakarta.ws.rs.BeanParam} annotation. */
	public FindingsPaginationOptions() {
		// Empty constructor for bean parameters
	}

	private FindingsPaginationOptions(int start, int max) {
		this.start = start;
		this.max = max;
	}

	/** Returns options selecting all findings. */
	public static FindingsPaginationOptions all() {
		return new FindingsPaginationOptions(0, -1);
	}

	/** Returns the page of the (sorted) findings and remembers where the next page starts. */
	public <T> List<T> selectFindingsRange(List<T> findings) {
		int from = Math.min(Math.max(start, 0), findings.size());
		int to = findings.size();
		if (max >= 0) {
			to = (int) Math.min((long) from + max, findings.size());
		}
		nextStartIndex = null;
		if (to < findings.size()) {
			nextStartIndex = to;
		}
		return new ArrayList<>(findings.subList(from, to));
	}

	/** Returns the index at which the next page starts, or null if the last selected page reached the end. */
	public @Nullable Integer getNextStartIndex() {
		return nextStartIndex;
	}
}
