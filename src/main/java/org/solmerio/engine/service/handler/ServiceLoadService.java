package org.solmerio.engine.service.handler;

import java.time.Period;
import java.time.temporal.TemporalAmount;

import org.solmerio.lib.commons.collections.PairList;

/** Settings for reporting the load of the service and the activity of its users. */
public class ServiceLoadService {

	/** The durations reported, each with its label, from the shortest. */
	public static final PairList<String, TemporalAmount> REPORT_DURATIONS = new PairList<>();

	static {
		REPORT_DURATIONS.add("Last day", Period.ofDays(1));
		REPORT_DURATIONS.add("Last week", Period.ofWeeks(1));
		REPORT_DURATIONS.add("Last month", Period.ofMonths(1));
		REPORT_DURATIONS.add("Last 3 months", Period.ofMonths(3));
		REPORT_DURATIONS.add("Last year", Period.ofYears(1));
	}
}
