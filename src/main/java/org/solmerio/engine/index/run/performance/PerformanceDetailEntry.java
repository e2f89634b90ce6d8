package org.solmerio.engine.index.run.performance;

/** SKELETON */
public class PerformanceDetailEntry {
}
