package org.solmerio.engine.index.run.performance;

/** SKELETON */
public class PerformanceMetricsIndex {
	public static class CompletedRevisionSupport {}
}
