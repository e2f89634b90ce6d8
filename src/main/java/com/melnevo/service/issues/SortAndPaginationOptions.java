package com.melnevo.service.issues;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import org.solmerio.engine.service.shared.ESortOrder;

/**
 * Query parameters for sorting a list (of issues or spec items) by a field and selecting a page of it: the start
 * index and the maximal number of entries.
 */
public class SortAndPaginationOptions {

	/** The sorting. */
	@BeanParam
	private SortOptions sortOptions;

	/** Index of the first entry to return. */
	@QueryParam("start")
	@Parameter(description = "The index of the first entry to return.")
	@DefaultValue("0")
	private int start;

	/** Maximal number of entries to return; negative for all. */
	@QueryParam("max")
	@Parameter(description = "The maximum number of entries to return. All entries are returned if this is negative or not given.")
	@DefaultValue("-1")
	private int max = -1;

	/** Index after the last returned entry (set by {@link #sortAndPaginate(List, Function)}). */
	private int nextStartIndex;

	/** Returns the sorting, <code>null</code> if none was given. */
	public SortOptions getSortOptions() {
		return sortOptions;
	}

	/**
	 * Sorts the entries by the requested field (if the comparator provider knows it) and returns the requested page.
	 */
	public <T> List<T> sortAndPaginate(List<T> entries, Function<String, Comparator<T>> comparatorProvider) {
		List<T> sorted = new ArrayList<>(entries);
		if (sortOptions != null && sortOptions.getSortBy() != null) {
			Comparator<T> comparator = comparatorProvider.apply(sortOptions.getSortBy());
			if (comparator != null) {
				if (sortOptions.getSortOrder() == ESortOrder.DESCENDING) {
					comparator = comparator.reversed();
				}
				sorted.sort(comparator);
			}
		}
		int from = Math.min(Math.max(start, 0), sorted.size());
		int to = sorted.size();
		if (max >= 0) {
			to = (int) Math.min((long) from + max, sorted.size());
		}
		nextStartIndex = to;
		return new ArrayList<>(sorted.subList(from, to));
	}

	/** Returns the index after the last entry of the selected page. */
	public int getNextStartIndex() {
		return nextStartIndex;
	}

	/** Query parameters for sorting by a field. */
	public static class SortOptions {

		/** The field to sort by; unsorted if not given. */
		@QueryParam("sort-by")
		@Parameter(description = "The field by which the result is sorted. If none is given the result is not sorted.")
		private String sortBy;

		/** The sort order. */
		@QueryParam("sort-order")
		@Parameter(description = "The sort order")
		@DefaultValue("ASCENDING")
		private ESortOrder sortOrder;

		/** Returns the field to sort by, <code>null</code> if not given. */
		public String getSortBy() {
			return sortBy;
		}

		/** Returns the sort order. */
		public ESortOrder getSortOrder() {
			return sortOrder;
		}
	}
}
