/*
 * Specializes the Spec Item findings density metric to a single quality category and traffic-light
 * colour, deriving its id from the base name, colour and category.
 */
package org.solmerio.engine.index.configuration.analyses;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * The number of findings normalized by Spec Item size for a single quality category, for example 'Architecture'.
 */
public class SpecItemFindingsDensityForSingleCategoryMetric
        extends SpecItemFindingsDensityMetric {

    public SpecItemFindingsDensityForSingleCategoryMetric(FindingsCountMetric baseMetric,
            String categoryName, ETrafficLightColor color) {
        // For RED and "Architecture", the colour string " red" fills the first %s, giving "The
        // number of red findings per 100 Spec Item size in the quality indicator Architecture";
        // UNKNOWN yields an empty colour string.
        super(generateIdFromName(SpecItemFindingsDensityMetric.BASE_NAME,
                MetricNames.getColorString(color), categoryName),
                categoryName,
                String.format(BASE_DESCRIPTION + " in the quality indicator %s",
                        MetricNames.getColorString(color, " ", ""), categoryName),
                "The number of" + MetricNames.getColorString(color, " ", "") + " findings in the quality indicator "
                        + categoryName + " per Spec Item size",
                baseMetric, color);

    }

}
