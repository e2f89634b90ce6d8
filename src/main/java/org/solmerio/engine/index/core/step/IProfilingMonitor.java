package org.solmerio.engine.index.core.step;

/**
 * A monitor for profiling trigger steps or queries.
 * 
 */
public interface IProfilingMonitor {

	/**
	 * A monitor that does not do anything.
	 */
	IProfilingMonitor EMPTY = new IProfilingMonitor() {
		// Used where a monitor is required but no profiling is wanted. Calls need not be paired.
		@Override
		public void startProfiling(String sectionName) {
			// Do nothing
		}

		@Override
		public void stopProfiling(String sectionName) {
			// Do nothing
		}
	};

	/**
	 * Starts profiling the given section.
	 */
	void startProfiling(String sectionName);

	/**
	 * Stops profiling the given section.
	 */
	void stopProfiling(String sectionName);
}
