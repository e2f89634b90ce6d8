package org.solmerio.engine.index.configuration.analyses;

import java.awt.Color;
import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.AssessmentUtils;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Container for all configured metric names, to avoid typos and make sure we
 * don't register metrics more than once.
 */
public class MetricNames {
    public static final String FILES = "Files";

    public static final String LANGUAGE = "Language";

    /**
     * Lines of code. This metric counts all lines of the file as reported by
     * the file system, including comments and empty lines.
     */
    public static final String LINES_OF_CODE = "Lines of Code";

    /**
     * Lines of code, excluding blank and comment lines, but including inline
     * comments (e.g. trailing JavaDoc comments after a method), and code from
     * inline types (e.g. inner/anonymous Java classes, lambda expressions ...).
     */
    public static final String SOURCE_LINES_OF_CODE = "Source Lines of Code";

    public static final String FILE_SIZE_ASSESSMENT = "File Size Assessment";

    public static final String LONGEST_METHOD_LENGTH = "Longest Method Length";

    public static final String METHOD_LENGTH_ASSESSMENT = "Method Length Assessment";

    public static final String NESTING_DEPTH_ASSESSMENT = "Nesting Depth Assessment";

    public static final String CYCLOMATIC_COMPLEXITY_ASSESSMENT = "Cyclomatic Complexity Assessment";

    public static final String MAXIMUM_NESTING_DEPTH = "Maximum Nesting Depth";

    public static final String MAXIMUM_CYCLOMATIC_COMPLEXITY = "Maximum Cyclomatic Complexity";

    public static final String CLONE_COVERAGE = "Clone Coverage";

    public static final String CROSS_COMPONENT_CLONE_COVERAGE = "Cross Component Clone Coverage";

    public static final String INTRA_COMPONENT_CLONE_COVERAGE = "Intra Component Clone Coverage";

    public static final String LINE_COVERAGE = "Line Coverage";

    public static final String METHOD_COVERAGE = "Method Coverage";

    public static final String MCDC_COVERAGE = "MC/DC Coverage";

    public static final String BRANCH_COVERAGE = "Branch Coverage";

    public static final String COMMENT_COMPLETENESS_ASSESSMENT = "Comment Completeness Assessment";

    public static final String METHOD_COMMENT_COMPLETENESS_ASSESSMENT =
            "Comment Completeness Assessment for Methods";

    public static final String ATTRIBUTE_COMMENT_COMPLETENESS_ASSESSMENT =
            "Comment Completeness Assessment for Attributes";

    public static final String TYPE_COMMENT_COMPLETENESS_ASSESSMENT =
            "Comment Completeness Assessment for Types";

    /**
     * A rating indicating the status of the latest review.
     */
    public static final String REVIEW_RATING = "Review Rating";

    /** Changes made since a reference point in a VCS. */
    public static final String CHANGE_COUNT = "Change Count";

    /** Date of the last change within the assessed elements. */
    public static final String LAST_CHANGE_DATE = "Last Change Date";

    public static final String LONGEST_CLONE = "Longest Clone";

    /** Number of clone instances associated with a clone finding. */
    public static final String MOST_CLONE_INSTANCES = "Most Clone Instances";

    /** Occurrences of empty catch blocks. */
    public static final String EMPTY_CATCH_BLOCKS = "Empty Catch Blocks";

    /**
     * The name of the clone group.
     */
    public static final String CLONES = "Clones";

    public static final String LSL = "LSL";

    public static final String NESTING_DEPTH = "Nesting Depth";

    public static final String CYCLOMATIC_COMPLEXITY = "Cyclomatic Complexity";

    /** The Number of code metric violations */
    public static final String METRIC_VIOLATIONS = "Metric Violations";

    public static final String COUNT = "Count";

    public static final String ASSESSMENT = "Assessment";

    public static final String EXECUTION_TIME = "Execution Time";

    public static final String RESULT = "Result";

    public static final String FAILED_TESTS = "Failed";

    public static final String SKIPPED_TESTS = "Skipped/Ignored";

    public static final String SUCCESSFUL_TESTS = "Successful";

    public static final String DURATION = "Duration";

    public static final String NUMBER_OF_FINDINGS = "Number of Findings";

    public static final String TEST_REFERENCE_COUNT = "Test Reference Count";

    public static final String SPEC_ITEM_COVERAGE = "Spec Item Coverage";
    
    public static final String SPEC_ITEM_SIZE = "Spec Item Size";
    
    public static final String SPEC_ITEMS = "Spec Items";
    
    public static final String ISSUES = "Issues";
    
    public static final String TESTS = "Tests";
    
    public static final String INCONCLUSIVE_TESTS = "Inconclusive";

    /**
     * List.of gives an unmodifiable list without nulls that keeps the order given. Static fields
     * initialize in textual order, and each derived metric below calls a method on a count metric
     * declared above it, so the three count metrics must stay ahead of everything derived from
     * them.
     */
    public static final List<String> FIRST_METRIC_NAMES =
            List.of(FILES, COUNT, SPEC_ITEMS, TESTS, ISSUES);

    /** The number of findings regardless of color. */
    public static final FindingsCountMetric FINDINGS_COUNT =
            new FindingsCountMetric(ETrafficLightColor.UNKNOWN);

    /** The number of _Red_ findings. */
    public static final FindingsCountMetric FINDINGS_COUNT_RED =
            new FindingsCountMetric(ETrafficLightColor.RED);

    /** The number of _Yellow_ findings. */
    public static final FindingsCountMetric FINDINGS_COUNT_YELLOW =
            new FindingsCountMetric(ETrafficLightColor.YELLOW);

    /** The number (by category) of all findings regardless of color. */
    public static final FindingsCountForAllCategoriesMetric FINDINGS_COUNT_BY_CATEGORY =
            FINDINGS_COUNT.deriveFindingsCountForAllCategoriesMetric();

    /** The number (by category) of _Red_ findings. */
    public static final FindingsCountForAllCategoriesMetric FINDINGS_COUNT_BY_CATEGORY_RED =
            FINDINGS_COUNT_RED.deriveFindingsCountForAllCategoriesMetric();

    /** The number (by category) of _Yellow_ findings. */
    public static final FindingsCountForAllCategoriesMetric FINDINGS_COUNT_BY_CATEGORY_YELLOW =
            FINDINGS_COUNT_YELLOW.deriveFindingsCountForAllCategoriesMetric();

    /** The normalized density of all findings regardless of color by lines of code. */
    public static final FindingsDensityMetric FINDINGS_DENSITY = FINDINGS_COUNT.deriveDensityMetric();

    /** The normalized density of _Red_ findings by lines of code. */
    public static final FindingsDensityMetric FINDINGS_DENSITY_RED =
            FINDINGS_COUNT_RED.deriveDensityMetric();

    /** The normalized density of _Yellow_ findings by lines of code. */
    public static final FindingsDensityMetric FINDINGS_DENSITY_YELLOW =
            FINDINGS_COUNT_YELLOW.deriveDensityMetric();

    /** The density of all findings regardless of color per 100 Spec Item size. */
    public static final SpecItemFindingsDensityMetric SPEC_ITEM_FINDINGS_DENSITY =
            FINDINGS_COUNT.deriveSpecItemDensityMetric();

    /** The density of _Red_ findings per 100 Spec Item size. */
    public static final SpecItemFindingsDensityMetric SPEC_ITEM_FINDINGS_DENSITY_RED =
            FINDINGS_COUNT_RED.deriveSpecItemDensityMetric();

    /** The density of _Yellow_ findings per 100 Spec Item size. */
    public static final SpecItemFindingsDensityMetric SPEC_ITEM_FINDINGS_DENSITY_YELLOW =
            FINDINGS_COUNT_YELLOW.deriveSpecItemDensityMetric();

    /** The number of findings blacklisted as false-positives regardless of color. */
    public static final BlacklistCountMetric FALSE_POSITIVE_BLACKLIST_COUNT =
            BlacklistCountMetric.falsePositive(ETrafficLightColor.UNKNOWN);

    /** The number of _Red_ findings blacklisted as false-positives. */
    public static final BlacklistCountMetric FALSE_POSITIVE_BLACKLIST_COUNT_RED =
            BlacklistCountMetric.falsePositive(ETrafficLightColor.RED);

    /** The number of _Yellow_ findings blacklisted as false-positives. */
    public static final BlacklistCountMetric FALSE_POSITIVE_BLACKLIST_COUNT_YELLOW =
            BlacklistCountMetric.falsePositive(ETrafficLightColor.YELLOW);

    /** The number of findings blacklisted as tolerated regardless of color. */
    public static final BlacklistCountMetric TOLERATED_BLACKLIST_COUNT =
            BlacklistCountMetric.tolerated(ETrafficLightColor.UNKNOWN);

    /** The number of _Red_ findings blacklisted as tolerated. */
    public static final BlacklistCountMetric TOLERATED_BLACKLIST_COUNT_RED =
            BlacklistCountMetric.tolerated(ETrafficLightColor.RED);

    /** The number of _Yellow_ findings blacklisted as tolerated. */
    public static final BlacklistCountMetric TOLERATED_BLACKLIST_COUNT_YELLOW =
            BlacklistCountMetric.tolerated(ETrafficLightColor.YELLOW);

    /**
     * The number of all blacklisted findings (either false-positive or 
     * tolerated) regardless of color.
     */
    public static final BlacklistCountMetric COMPLETE_BLACKLIST_COUNT =
            BlacklistCountMetric.all(ETrafficLightColor.UNKNOWN);

    /**
     * The number of _Red_ blacklisted findings (either false-positive or 
     * tolerated).
     */
    public static final BlacklistCountMetric COMPLETE_BLACKLIST_COUNT_RED =
            BlacklistCountMetric.all(ETrafficLightColor.RED);

    /**
     * The number of _Yellow_ blacklisted findings (either false-positive or 
     * tolerated).
     */
    public static final BlacklistCountMetric COMPLETE_BLACKLIST_COUNT_YELLOW =
            BlacklistCountMetric.all(ETrafficLightColor.YELLOW);

    /**
     * Same as the four-argument form with the color left in lower case.
     */
    static String getColorString(ETrafficLightColor color, String prefix, String suffix) {
        return getColorString(color, prefix, suffix, false);
    }

    static String getColorString(ETrafficLightColor color, String prefix, String suffix,
            boolean capitalize) {
        // UNKNOWN yields an empty string and drops prefix and suffix too. This lets callers write
        // "The number of" + getColorString(color, " ", "") + " findings" and get "The number of
        // red findings" for RED or "The number of findings" for UNKNOWN, with no doubled space.
        if (color == ETrafficLightColor.UNKNOWN) {
            return "";
        }
        // Only the uncolored, red and yellow slices exist, so any other color, such as GREEN, is
        // rejected here.
        CCSMAssert.isTrue(color == ETrafficLightColor.YELLOW || color == ETrafficLightColor.RED,
                "Only yellow and red findings are supported.");
        // RED becomes "red", or "Red" when capitalize is set.
        String colorString = color.toString().toLowerCase();
        if (capitalize) {
            colorString = StringUtils.capitalize(colorString);
        }
        // Prefix and suffix wrap only a real color. For example, (YELLOW, " ", "") gives "
        // yellow".
        return prefix + colorString + suffix;
    }

    /**
     * No padding, so the result is "red", "yellow" or "".
     */
    public static String getColorString(ETrafficLightColor color) {
        return getColorString(color, "", "");
    }

    /**
     * Only line coverage gets the traffic-light green. Every other name, including null, falls
     * back to blue.
     */
    public static Color getDefaultColor(String metricName) {
        if (LINE_COVERAGE.equals(metricName)) {
            return AssessmentUtils.getColor(ETrafficLightColor.GREEN, false);
        }
        return Color.blue;
    }

}
