package com.melnevo.index.quality_report;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.List;

import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/** Slides to add to a report, each with the position to insert it at. */
@SuppressWarnings("rawtypes")
public class SlidesWithPositions extends PairList<ReportSlideBase, Integer> {

	private static final long serialVersionUID = 1L;

	/** Reads the JSON form: a list of pairs of slide ("first") and position ("second"). */
	@JsonCreator(mode = JsonCreator.Mode.DELEGATING)
	public static SlidesWithPositions fromPairs(List<Pair<ReportSlideBase, Integer>> slidesAndPositions) {
		SlidesWithPositions result = new SlidesWithPositions();
		slidesAndPositions.forEach(result::add);
		return result;
	}
}
