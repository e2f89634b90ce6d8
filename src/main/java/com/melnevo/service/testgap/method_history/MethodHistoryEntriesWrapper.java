/*
 * Jackson-serializable result holding method history entries, cross-annotation project ids and a
 * last-tested timestamp. The constructor serves both the services and JSON deserialization, and
 * copies its inputs into fields the class owns.
 */
package com.melnevo.service.testgap.method_history;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Wrapper class for {@link UserResolvedMethodHistoryEntry} objects */
@ExportToTypeScript
public class MethodHistoryEntriesWrapper {

    /**
     * The same constants name both the field properties and the creator parameters, so serialized
     * and deserialized keys stay in step.
     */
    private static final String METHOD_ENTRIES_PROPERTY = "methodEntries";
    private static final String CROSS_ANNOTATION_PROJECTS_PROPERTY = "crossAnnotationProjects";
    private static final String LAST_TESTED_TIMESTAMP_PROPERTY = "lastTestedTimestamp";

    /**
     * A descending view of a TreeSet iterates in reverse of the entries' natural ordering,
     * whatever order the caller's set used.
     */
    @JsonProperty(METHOD_ENTRIES_PROPERTY)
    private final SortedSet<UserResolvedMethodHistoryEntry> methodEntries = new TreeSet<UserResolvedMethodHistoryEntry>().descendingSet();

    @JsonProperty(CROSS_ANNOTATION_PROJECTS_PROPERTY)
    private final List<PublicProjectId> crossAnnotationProjects = new ArrayList<>();

    /**
     * There is no getter for this field; it reaches JSON only through the annotation.
     */
    @JsonProperty(LAST_TESTED_TIMESTAMP_PROPERTY)
    private final long lastTestedTimestamp;

    @JsonCreator
    public MethodHistoryEntriesWrapper(
            @JsonProperty(METHOD_ENTRIES_PROPERTY)
            SortedSet<UserResolvedMethodHistoryEntry> methodEntries,
            @JsonProperty(CROSS_ANNOTATION_PROJECTS_PROPERTY)
            List<PublicProjectId> crossAnnotationProjects,
            @JsonProperty(LAST_TESTED_TIMESTAMP_PROPERTY)
            long lastTestedTimestamp) {
        // Entries are re-sorted into the descending set here, and any that compare as equal
        // collapse to one.
        this.methodEntries.addAll(methodEntries);
        this.crossAnnotationProjects.addAll(crossAnnotationProjects);
        this.lastTestedTimestamp = lastTestedTimestamp;
    }

    /**
     * The internal set itself is returned, so changes made through it alter this wrapper.
     */
    public SortedSet<UserResolvedMethodHistoryEntry> getMethodEntries() {
        return methodEntries;
    }

    public List<PublicProjectId> getCrossAnnotationProjects() {
        return crossAnnotationProjects;
    }
}
