/*
 * Sorts and pages issue lists and holds the names of the query parameters and test-gap sort keys
 * used with them. applyFiltersAndPagination builds a comparator per sort field and hands it to the
 * options object, which does the actual sorting and paging. The three test-gap keys are matched
 * case-insensitively and take precedence; any other field falls back to the comparator of the
 * given describer.
 */
package com.melnevo.service.issues;

import com.melnevo.service.testgap.MelnevoIssueWithTgaInfo;

import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectDescriber;

/**
 * Filters for issues
 */
public class IssueFilterUtils {

    public static final String QUERY_PARAMETER = "query";
    public static final String TGA_FILTER_PARAMETER = "tga-filter";

    public static final String CHANGED_METHODS_COUNT = "changed-methods-count";
    public static final String TEST_GAP_RATIO = "test-gap-ratio";
    public static final String NUMBER_OF_TEST_GAPS = "number-of-test-gaps";

    /**
         * Applies the sorting and paging to the given issues.
         */
        public static <T extends MelnevoIssue>  List<T> applyFiltersAndPagination(List<T> issues,
                                                                                  SortAndPaginationOptions parameters, IKeyedObjectDescriber<? super T> describer) {

            // Test-gap keys win over the describer, so a describer field with the same name as one
            // of them is never used.
            Function<String, Comparator<T>> comparatorProvider = (sortBy) -> {
                Comparator<T> comparator = getComparatorForField(sortBy);
                if (comparator == null) {
                    comparator = describer.getValueComparator(sortBy);
                }
                return comparator;
            };

            return parameters.sortAndPaginate(issues, comparatorProvider);
        }

    /**
     * Returns null for any field that is not one of the three test-gap keys, which makes the
     * caller fall back to the describer. The returned comparators cast every issue to
     * MelnevoIssueWithTgaInfo, so these keys work only on lists of that type.
     */
    private static <T extends MelnevoIssue> Comparator<T> getComparatorForField(String sortBy) {
                if (CHANGED_METHODS_COUNT.equalsIgnoreCase(sortBy)) {
                    return Comparator.comparingInt(
                            issue -> ((MelnevoIssueWithTgaInfo) issue).getTgaSummary().getNumberOfChangedMethods()
                    );
                } else if (TEST_GAP_RATIO.equalsIgnoreCase(sortBy)) {
                    // sort by TGA Summary, which is implementing Comparable
                    return Comparator.comparing(issue ->
                            ((MelnevoIssueWithTgaInfo) issue).getTgaSummary());
                } else if (NUMBER_OF_TEST_GAPS.equalsIgnoreCase(sortBy)) {
                    // Sorts ascending by the count of test gaps in the issue's summary.
                    return Comparator.comparingInt(
                            issue -> ((MelnevoIssueWithTgaInfo) issue).getTgaSummary().getNumberOfTestGaps()
                    );
                }
                return null;
            }

}
