package com.melnevo.index.dashboard.widgets;

import java.awt.Color;
import java.awt.geom.Rectangle2D;

import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.lib.commons.treemap.ITreeMapNode;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.testgap.treemap.TreeMapNode;

/**
 * A building of a code city: a treemap node whose area is its ground and which has a height (normalized to [0, 1]),
 * with the texts of its color and height metric values.
 */
public class CodeCityNode extends TreeMapNode {

	/** The normalized height. */
	@JsonProperty("height")
	private final double height;

	/** The value of the color metric as text. */
	@JsonProperty("colorValue")
	private final String colorValue;

	/** The value of the height metric as text. */
	@JsonProperty("heightValue")
	private final String heightValue;

	/** Constructor. */
	public CodeCityNode(String uniformPath, double area, double height, String colorValue, String heightValue,
			Color color) {
		super(uniformPath, area, uniformPath + " (height: " + heightValue + ", color: " + colorValue + ")", color);
		this.height = height;
		this.colorValue = colorValue;
		this.heightValue = heightValue;
	}

	/** Returns {@link #height}. */
	public double getHeight() {
		return height;
	}

	/**
	 * Shrinks the laid out rectangle of this node and of all nodes below it around its center by the factor, so that
	 * neighboring buildings don't touch.
	 */
	public void shrink(double factor) {
		shrink(this, factor);
	}

	/** Shrinks the rectangles of the node and its descendants. */
	private static void shrink(ITreeMapNode<MetricDirectoryEntry> node, double factor) {
		Rectangle2D rectangle = node.getLayoutRectangle();
		if (rectangle != null) {
			double width = rectangle.getWidth() * factor;
			double height = rectangle.getHeight() * factor;
			node.setLayoutRectangle(new Rectangle2D.Double(rectangle.getCenterX() - width / 2,
					rectangle.getCenterY() - height / 2, width, height));
		}
		for (ITreeMapNode<MetricDirectoryEntry> child : node.getChildren()) {
			shrink(child, factor);
		}
	}
}
