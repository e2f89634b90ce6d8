package com.melnevo.index.testgap.treemap;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.lib.commons.treemap.ITreeMapNode;
import org.solmerio.engine.resource.util.UniformPathUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Base of tree map nodes: a uniform path (its text), an area and children. The area of an inner node is the sum of
 * its children's areas once {@link #recalculateAreaAggregates()} ran.
 */
public abstract class TreeMapNodeBase<T> implements ITreeMapNode<T> {

	/** The uniform path (or text) of the node. */
	@JsonProperty("uniformPath")
	private String uniformPath;

	/** The area. */
	@JsonProperty("area")
	private double area;

	/** The color; null for none. */
	@JsonIgnore
	private Color color;

	/** The children. */
	@JsonProperty("children")
	private final List<ITreeMapNode<T>> children = new ArrayList<>();

	/** The rectangle of the layout. */
	@JsonIgnore
	private Rectangle2D layoutRectangle;

	/** Constructor. */
	protected TreeMapNodeBase(String uniformPath, double area, Color color) {
		this.uniformPath = uniformPath;
		this.area = area;
		this.color = color;
	}

	/** @see #uniformPath */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the text of the node, its uniform path. */
	public String getText() {
		return uniformPath;
	}

	/** Adds a child. */
	public void addChild(ITreeMapNode<T> child) {
		children.add(child);
	}

	/** Returns the direct child whose last path segment is the name, or null. */
	@SuppressWarnings("unchecked")
	public <N extends TreeMapNodeBase<T>> N getChild(String name) {
		for (ITreeMapNode<T> child : children) {
			if (child instanceof TreeMapNodeBase<T> node && name.equals(lastSegment(node.uniformPath))) {
				return (N) node;
			}
		}
		return null;
	}

	/** Returns the last segment of the path. */
	private static String lastSegment(String path) {
		String[] segments = UniformPathUtils.splitPath(path);
		if (segments.length == 0) {
			return path;
		}
		return segments[segments.length - 1];
	}

	/** Sets the area of each inner node to the sum of its children's areas, bottom up. */
	public void recalculateAreaAggregates() {
		if (children.isEmpty()) {
			return;
		}
		double sum = 0;
		for (ITreeMapNode<T> child : children) {
			if (child instanceof TreeMapNodeBase<T> node) {
				node.recalculateAreaAggregates();
			}
			sum += child.getArea();
		}
		area = sum;
	}

	/** {@inheritDoc} */
	@Override
	public Collection<ITreeMapNode<T>> getChildren() {
		return children;
	}

	/** {@inheritDoc} */
	@Override
	public double getArea() {
		return area;
	}

	/** @see #area */
	public void setArea(double area) {
		this.area = area;
	}

	/** {@inheritDoc} */
	@Override
	public Color getColor() {
		return color;
	}

	/** @see #color */
	public void setColor(Color color) {
		this.color = color;
	}

	/** {@inheritDoc} */
	@Override
	public void setLayoutRectangle(Rectangle2D rectangle) {
		this.layoutRectangle = rectangle;
	}

	/** {@inheritDoc} */
	@Override
	public Rectangle2D getLayoutRectangle() {
		return layoutRectangle;
	}

	/** Returns the layout rectangle as x, y, width and height, for clients. */
	@JsonProperty("rectangle")
	public double[] getRectangle() {
		if (layoutRectangle == null) {
			return null;
		}
		return new double[] { layoutRectangle.getX(), layoutRectangle.getY(), layoutRectangle.getWidth(),
				layoutRectangle.getHeight() };
	}

	/** Returns the color as hex string, for clients. */
	@JsonProperty("color")
	public String getColorString() {
		if (color == null) {
			return null;
		}
		return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
	}
}
