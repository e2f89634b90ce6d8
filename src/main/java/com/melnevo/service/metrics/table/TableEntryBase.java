package com.melnevo.service.metrics.table;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;

import org.solmerio.engine.index.resource.utils.EResourceType;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Base class for an entry in a table. */
@ExportToTypeScript
public abstract class TableEntryBase<T> {
    /** JSON property name for {@link #relativePath}. */
    protected static final String RELATIVE_PATH_PROPERTY = "relativePath";

    /** JSON property name for {@link #getMetrics()}. */
    protected static final String METRICS_PROPERTY = "metrics";

    /** JSON property name for {@link #resourceType}. */
    protected static final String RESOURCE_TYPE_PROPERTY = "resourceType";

    /** JSON property name for {@link #isTest}. */
    protected static final String IS_TEST_PROPERTY = "isTest";

    /** The resource path relative to the source root directory. */
    @JsonProperty(RELATIVE_PATH_PROPERTY)
    public final String relativePath;

    /** Flag indicating whether the contents of this file were excluded without content in the snapshot. */
    @JsonProperty("isContentExcluded")
    boolean isContentExcluded;

    /** The resource type of the item. */
    @JsonProperty(RESOURCE_TYPE_PROPERTY)
    private final EResourceType resourceType;

    /** Whether this file is part of the test code. */
    @JsonProperty(IS_TEST_PROPERTY)
    protected boolean isTest = false;

    /** Constructor. */
    protected TableEntryBase(String relativePath, EResourceType resourceType) {
        // The path is stored as given and never normalized, so it is serialized exactly as passed.
        this.relativePath = relativePath;
        this.resourceType = resourceType;
    }

    /** Sets the {@link #isContentExcluded} flag. */
    public void setIsContentExcluded(boolean wasExcluded) {
        // May be called at any time after construction; the last call wins.
        isContentExcluded = wasExcluded;
    }

    @Override
    public String toString() {
        // Neither constructor argument is checked, so a null resource type or a null metrics
        // collection only fails here, with a NullPointerException. The output looks like "a/B.java
        // (TYPE) 3 values" for three metric entries.
        return relativePath + " (" + resourceType.toString() + ") " + getMetrics().size() + " values";
    }

    /** Returns the metrics for this element. */
    protected abstract Collection<T> getMetrics();
}
