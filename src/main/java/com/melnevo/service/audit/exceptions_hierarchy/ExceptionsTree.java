package com.melnevo.service.audit.exceptions_hierarchy;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.lang.ToStringHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Represents a hierarchy of exceptions used in a project.
 */

@ExportToTypeScript
public class ExceptionsTree {

	@JsonProperty("name")
	private String name = "";

	@JsonProperty("parentId")
	private @Nullable String parentId = "";

	@JsonProperty("children")
	private List<ExceptionsTree> children = new ArrayList<>();

	@JsonProperty("countTransitiveNodes")
	private int countTransitiveNodes;

	private transient EExceptionSource exceptionSource;

	public String getName() {
		return this.name;
	}

	/**
	 * Sets the name.
	 */
	public void setName(String name) {
		this.name = name;
	}

	public String getParentId() {
		return this.parentId;
	}

	/**
	 * Sets the parent id.
	 */
	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public List<ExceptionsTree> getChildren() {
		return this.children;
	}

	public void setChildrenItems(List<ExceptionsTree> childrenItems) {
		this.children = childrenItems;
	}

	public void setExceptionSource(EExceptionSource exceptionSource) {
		this.exceptionSource = exceptionSource;
	}

	/**
	 * Adds the given child to the children of this node.
	 */
	public void addChild(ExceptionsTree child) {
		if (!this.children.contains(child)) {
			this.children.add(child);
		}
	}

	public boolean isParentExceptionUnknown() {
		return parentId == null;
	}

	public void setParentIdIsUnknown() {
		this.setParentId(null);
	}

	public boolean hasChildren() {
		return !this.getChildren().isEmpty();
	}

	/**
	 * Initiates the recursive pruning process: All children will be checked, and nodes that should not be displayed will be directly removed.
	 */
	public void pruneChildren() {
		children.forEach(ExceptionsTree::pruneChildren);
		children.removeIf(ExceptionsTree::shouldBePruned);
	}

	public boolean shouldBePruned() {
		return !this.hasChildren() && !this.exceptionSource.isKeepIfNoChildrenExist();
	}

	/**
	 * Initiates the recursive update of count values: Recursively updates countTransitiveNodes,
	 * in the leaf nodes, it's set to 0. In non-leaf nodes, it is updated based on its children.
	 */
	public void updateCountValues() {
		children.forEach(ExceptionsTree::updateCountValues);

		// Calculate countTransitiveNodes
		List<ExceptionsTree> filteredChildren = children.stream()
				.filter(node -> node.children.size() == 0)
				.collect(Collectors.toList());

		this.countTransitiveNodes = filteredChildren.size() + children.stream()
				.mapToInt(node -> node.countTransitiveNodes)
				.sum();
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

}
