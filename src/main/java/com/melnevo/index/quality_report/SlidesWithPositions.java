package com.melnevo.index.quality_report;

import org.solmerio.lib.commons.collections.PairList;

/** Slides to add to a report, each with the position to insert it at. */
@SuppressWarnings("rawtypes")
public class SlidesWithPositions extends PairList<ReportSlideBase, Integer> {

	private static final long serialVersionUID = 1L;
}
