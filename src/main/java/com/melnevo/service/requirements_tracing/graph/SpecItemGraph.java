package com.melnevo.service.requirements_tracing.graph;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.melnevo.index.requirements_tracing.model.SpecItem;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.MelnevoIssue.MelnevoIssueId;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.js_export.NotExported;

/**
 * POJO representing a spec-item-graph.
 */
@ExportToTypeScript
public class SpecItemGraph {

	private static final String NODES_PROPERTY = "nodes";
	private static final String LINKS_PROPERTY = "links";

	/** Spec-item nodes of this graph, mapped by their type key. */
	@JsonProperty(NODES_PROPERTY)
	private SetMap<String, SpecItemGraphNode> nodes = new SetMap<>();

	/** Links connecting the graph's spec-item nodes, mapped by merged link role. */
	@JsonProperty(LINKS_PROPERTY)
	private SetMap<String, SpecItemGraphLink> links = new SetMap<>();

	/**
	 * Determines which link roles shall be included in the graph. Maps link roles
	 * to merged link roles.
	 */
	@NotExported
	@JsonIgnore
	private Map<String, String> mergedLinkRoles = new HashMap<>();

	/**
	 * Holds existing edges in this graph, to determine duplicates. {@link SetMap} is
	 * not used because it does not allow retrieving the actual element that is
	 * useful for determining duplicates. Contains all existing links independent of
	 * roles to avoid duplicates of different roles.
	 */
	@NotExported
	@JsonIgnore
	private final Map<SpecItemGraphLink, SpecItemGraphLink> existingLinks = new HashMap<>();

	/** Constructor to create a spec-item-graph object for mapping JSON input. */
	@JsonCreator
	@VisibleForTesting
	public SpecItemGraph(@JsonProperty(NODES_PROPERTY) Map<String, Set<SpecItemGraphNode>> nodes,
			@JsonProperty(LINKS_PROPERTY) Map<String, Set<SpecItemGraphLink>> links) {
		// A graph built from JSON keeps an empty role map, so addLink on it never adds anything.
		// Links read here are also not recorded in existingLinks.
		this.nodes = new SetMap<>(nodes);
		this.links = new SetMap<>(links);
	}

	/** Constructor. */
	protected SpecItemGraph(Map<String, String> mergedLinkRoles) {
		// The map is stored as given, not copied. Roles missing from it are dropped in addLink.
		this.mergedLinkRoles = mergedLinkRoles;
	}

	/**
	 * Adds a node representing the given spec-item to the graph.
	 */
	public void addNode(SpecItem specItem) {
		// For abbreviation "REQ" and external id "42", the label is "REQ: 42".
		String label = specItem.getTypeInfo().getTypeAbbreviation() + ": " + specItem.getId().getExternalId();
		// Nodes are grouped by type and abbreviation, e.g. "Requirement: REQ". Items of the same
		// type share one set.
		String key = specItem.getTypeInfo().getType() + ": " + specItem.getTypeInfo().getTypeAbbreviation();
		SpecItemGraphNode node = new SpecItemGraphNode(specItem.getId().getInternalId(), label, key);
		nodes.add(key, node);
	}

	/**
	 * Adds a link between two spec-items to the graph. Only adds the link if the
	 * role is included in the merged roles and if the link does not already exist
	 * in the graph.
	 */
	public void addLink(MelnevoIssueId specItemId, MelnevoIssueId linkedSpecItemId, String linkRole) {
		// Unlisted roles are skipped, so the role map decides which edges appear at all.
		String mergedLinkRole = mergedLinkRoles.get(linkRole);
		if (mergedLinkRole == null) {
			return;
		}
		SpecItemGraphLink link = new SpecItemGraphLink(specItemId.getInternalId(), linkedSpecItemId.getInternalId(),
				mergedLinkRole);
		// Link equality ignores direction. So A→B and B→A under the same merged role count as one
		// edge, and only the first one added is kept. Both items of a pair are usually visited,
		// each carrying one side of the link.
		SpecItemGraphLink existingLink = existingLinks.get(link);
		if (existingLink == null) {
			existingLinks.put(link, link);
			links.add(mergedLinkRole, link);
		}
	}

	/**
	 * Getter for {@link #nodes}.
	 */
	@VisibleForTesting
	public SetMap<String, SpecItemGraphNode> getNodes() {
		return nodes;
	}

	/**
	 * Getter for {@link #links}.
	 */
	@VisibleForTesting
	public SetMap<String, SpecItemGraphLink> getLinks() {
		return links;
	}
}
