/*
 * Response body that pairs a treemap with summary figures: affected paths, overall and affected
 * file counts, affected lines of code, overall hits, and an optional map keyed by legend text.
 * Each field is serialized under the name given in its JSON property annotation.
 */
package com.melnevo.service.metrics.treemap;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.testgap.treemap.TreeMapNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Only the treemap and the legend map can change after construction; the counts and the path list
 * are fixed by the constructor.
 */
@ExportToTypeScript
public class FilteredTreeMapWrapper {
    @JsonProperty("affectedPaths")
    private final ArrayList<String> affectedPaths;
    @JsonProperty("treemap")
    private TreeMapNode treemap;
    @JsonProperty("overallFiles")
    private final int overallFiles;
    @JsonProperty("affectedLoc")
    private final int affectedLoc;
    @JsonProperty("affectedFiles")
    private final int affectedFiles;
    @JsonProperty("overallHits")
    private final int overallHits;
    /**
     * The constructor does not set this field, so it stays null until setColorHashByLegendText is
     * called.
     */
    @JsonProperty("colorHashByLegendText")
    private @Nullable LinkedHashMap<String, String>  colorHashByLegendText;

    public FilteredTreeMapWrapper(ArrayList<String> affectedPaths,
                                  TreeMapNode treemap,
                                  int overallFiles,
                                  int affectedLoc,
                                  int affectedFiles,
                                  int overallHits) {
        // The list is kept by reference, so changes the caller later makes to it show up in the
        // serialized output.
        this.affectedPaths = affectedPaths;
        this.treemap = treemap;
        this.overallFiles = overallFiles;
        this.affectedLoc = affectedLoc;
        this.affectedFiles = affectedFiles;
        this.overallHits = overallHits;
    }

    public TreeMapNode getTreemap() {
        return treemap;
    }

    public void setTreemap(TreeMapNode treemap) {
        this.treemap = treemap;
    }

    public LinkedHashMap<String, String> getColorHashByLegendText() {
        return colorHashByLegendText;
    }

    /**
     * Stores the given map by reference with no copy; passing null clears the field.
     */
    public void setColorHashByLegendText(LinkedHashMap<String, String> legendTextByColorHash) {
        this.colorHashByLegendText = legendTextByColorHash;
    }
}
