package com.melnevo.service.findings;

import com.melnevo.service.findings.options.ESortProperty;
import com.melnevo.service.findings.options.FindingSortOptions;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.service.shared.ESortOrder;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.NumbersAwareStringComparator;
import org.solmerio.lib.commons.string.StringUtils;

public class FindingsSortUtils {

    /**
     * Sorts the findings according to the provided {@link FindingSortOptions}.
     */
    protected static <T extends TrackedFinding> void sortFindings(List<T> filteredFindings, FindingSortOptions sortOptions) {
        // An empty sort key leaves the list in its incoming order, and the requested sort order is
        // then ignored too, so a descending request without a key is not reversed.
        if (StringUtils.isEmpty(sortOptions.getSortBy())) {
            return;
        }

        String sortBy = sortOptions.getSortBy();
        // Known sort properties match case-insensitively; any other string is taken as the key of
        // a finding property and sorted via createPropertyComparator.
        ESortProperty sortProperty = EnumUtils.valueOfIgnoreCase(ESortProperty.class, sortBy);

        Comparator<TrackedFinding> comparator;
        if (sortProperty != null) {
            comparator = sortProperty.createComparator();
        } else {
            comparator = createPropertyComparator(sortBy);
        }

        filteredFindings.sort(comparator);

        // Descending order reverses the ascending result, so findings with equal keys also come
        // out in reverse order.
        if (sortOptions.getSortOrder() == ESortOrder.DESCENDING) {
            Collections.reverse(filteredFindings);
        }
    }

    /**
     * Creates a comparator that compares findings by a given property. This can be used to sort
     * by property values.
     */
    private static Comparator<TrackedFinding> createPropertyComparator(String sortBy) {
        // Findings with a comparable value sort after those without one, and ties fall back to the
        // findings' own ordering so the result is deterministic.
        return (f1, f2) -> {
            Object v1 = f1.getProperties().get(sortBy);
            Object v2 = f2.getProperties().get(sortBy);

            // Cast to Comparable to compare values
            if (v1 instanceof Comparable && v2 instanceof Comparable) {
                int result;

                // Two string values compare with embedded numbers taken as numbers, so "item2"
                // sorts before "item10".
                if (v1 instanceof String && v2 instanceof String) {
                    // if both properties are strings take numbers in the strings into account
                    result = NumbersAwareStringComparator.INSTANCE.compare((String) v1, (String) v2);
                } else {
                    result = ((Comparable) v1).compareTo(v2);
                }

                if (result == 0) {
                    // Fall-back to comparing to objects to get a safe ordering
                    return f1.compareTo(f2);
                }
                return result;
            }

            // Properties can only be compared if both values are comparable
            if (v1 instanceof Comparable) {
                return 1;
            }
            if (v2 instanceof Comparable) {
                return -1;
            }

            // Fall-back to comparing to objects if properties can't be compared
            return f1.compareTo(f2);
        };
    }

}
