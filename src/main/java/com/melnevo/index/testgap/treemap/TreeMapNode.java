package com.melnevo.index.testgap.treemap;

import java.awt.Color;

import org.solmerio.engine.index.shared.MetricDirectoryEntry;

import com.fasterxml.jackson.annotation.JsonProperty;

/** A tree map node of metric data: a uniform path, an area, a tooltip and a color. */
public class TreeMapNode extends TreeMapNodeBase<MetricDirectoryEntry> {

	/** The tooltip. */
	@JsonProperty("tooltip")
	private final String tooltip;

	/** Constructor. */
	public TreeMapNode(String uniformPath, double area, String tooltip, Color color) {
		super(uniformPath, area, color);
		this.tooltip = tooltip;
	}

	/** @see #tooltip */
	public String getTooltip() {
		return tooltip;
	}
}
