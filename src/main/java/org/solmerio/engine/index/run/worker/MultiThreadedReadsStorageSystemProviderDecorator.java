package org.solmerio.engine.index.run.worker;

/** SKELETON */
public class MultiThreadedReadsStorageSystemProviderDecorator {
}
