package org.solmerio.engine.index.run.performance;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.solmerio.engine.index.core.step.IProfilingMonitor;

/**
 * Profiling monitor that sums the time spent in named sections of a job; nested or repeated
 * sections of the same name add up. Thread-safe, as parallel tasks may report sections.
 */
public class SectionProfilingMonitor implements IProfilingMonitor {

	/** Summed time per section in milliseconds. */
	private final Map<String, Long> sectionMillis = new LinkedHashMap<>();

	/** Start times (nano time) of running sections by thread and section. */
	private final Map<String, Long> runningSections = new HashMap<>();

	/** Returns the key of a running section of the current thread. */
	private static String runningKey(String sectionName) {
		return Thread.currentThread().getId() + ":" + sectionName;
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void startProfiling(String sectionName) {
		String key = runningKey(sectionName);
		int depth = 0;
		while (runningSections.containsKey(key + "#" + depth)) {
			depth++;
		}
		runningSections.put(key + "#" + depth, System.nanoTime());
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void stopProfiling(String sectionName) {
		String key = runningKey(sectionName);
		int depth = 0;
		while (runningSections.containsKey(key + "#" + (depth + 1))) {
			depth++;
		}
		Long start = runningSections.remove(key + "#" + depth);
		if (start != null) {
			sectionMillis.merge(sectionName, (System.nanoTime() - start) / 1_000_000, Long::sum);
		}
	}

	/** Adds the section times to the given entry. */
	public synchronized void appendToEntry(PerformanceDetailEntry entry) {
		sectionMillis.forEach(entry::addSectionTime);
	}
}
