package org.solmerio.engine.index.run;

/** SKELETON */
public class PostRevisionAnalysisTriggerBase {
}
