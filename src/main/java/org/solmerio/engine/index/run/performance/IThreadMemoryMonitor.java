package org.solmerio.engine.index.run.performance;

/** SKELETON */
public interface IThreadMemoryMonitor {
}
