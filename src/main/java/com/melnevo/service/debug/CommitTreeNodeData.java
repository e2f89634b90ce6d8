/*
 * Captures one commit tree node as a JSON-serialisable snapshot: its revision, both timestamps,
 * branch, state name, parent revision strings, and a commit descriptor built from the branch and
 * the adjusted timestamp.
 */
package com.melnevo.service.debug;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Information about a single node of a commit tree.
 */
@ExportToTypeScript
public class CommitTreeNodeData {
    @JsonProperty("adjustedTimestamp")
    private final long adjustedTimestamp;
    @JsonProperty("originalTimestamp")
    private final long originalTimestamp;
    @JsonProperty("branch")
    private final String branch;
    @JsonProperty("commit")
    final CommitDescriptor commit;
    @JsonProperty("revision")
    private final String revision;
    @JsonProperty("state")
    private final String state;
    @JsonProperty("parents")
    private final List<String> parents = new ArrayList<>();

    public CommitTreeNodeData(CommitTreeNode node) {
        this.revision = node.getRevision().getRevision();
        // A node without an adjusted timestamp is recorded as -1, and that -1 also goes into the
        // commit descriptor built below.
        this.adjustedTimestamp = node.getAdjustedTimestamp().orElse(-1L);
        this.originalTimestamp = node.getOriginalTimestamp();
        this.branch = node.getBranchName();
        // Must run after branch and adjustedTimestamp are assigned, since it reads both.
        this.commit = new CommitDescriptor(branch, adjustedTimestamp);
        this.state = node.getState().toString();
        node.getParentRevisions().forEach(parent -> this.parents.add(parent.getRevision()));
    }
}
