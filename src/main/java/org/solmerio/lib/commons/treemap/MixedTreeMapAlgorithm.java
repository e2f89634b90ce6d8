package org.solmerio.lib.commons.treemap;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Lays out a tree map: each node gets a rectangle whose area is proportional to the node's area, nested in the
 * rectangle of its parent. The children of a node are laid out in rows along the shorter side of the free space,
 * adding children (largest first) to a row as long as this makes its rectangles more square (squarified tree map).
 */
public class MixedTreeMapAlgorithm {

	/** Lays out the tree below the given root within the given rectangle. */
	public void layout(ITreeMapNode<?> root, Rectangle2D target) {
		root.setLayoutRectangle(target);
		layoutChildren(root, target);
	}

	private <T> void layoutChildren(ITreeMapNode<T> node, Rectangle2D rectangle) {
		List<ITreeMapNode<T>> children = new ArrayList<>(node.getChildren());
		if (children.isEmpty()) {
			return;
		}
		children.sort(Comparator.comparingDouble((ITreeMapNode<T> child) -> child.getArea()).reversed());
		double totalArea = 0;
		for (ITreeMapNode<T> child : children) {
			totalArea += Math.max(0, child.getArea());
		}
		double scale = 0;
		if (totalArea > 0) {
			scale = rectangle.getWidth() * rectangle.getHeight() / totalArea;
		}

		Rectangle2D free = new Rectangle2D.Double(rectangle.getX(), rectangle.getY(), rectangle.getWidth(),
				rectangle.getHeight());
		int rowStart = 0;
		while (rowStart < children.size()) {
			double side = Math.min(free.getWidth(), free.getHeight());
			int rowEnd = rowStart + 1;
			double rowArea = scaledArea(children.get(rowStart), scale);
			while (rowEnd < children.size()) {
				double extendedArea = rowArea + scaledArea(children.get(rowEnd), scale);
				if (worstAspectRatio(children, rowStart, rowEnd + 1, extendedArea, side, scale) > worstAspectRatio(
						children, rowStart, rowEnd, rowArea, side, scale)) {
					break;
				}
				rowArea = extendedArea;
				rowEnd++;
			}
			free = layoutRow(children.subList(rowStart, rowEnd), rowArea, free, scale);
			rowStart = rowEnd;
		}

		for (ITreeMapNode<T> child : children) {
			layoutChildren(child, child.getLayoutRectangle());
		}
	}

	/**
	 * Places the given row along the shorter side of the free rectangle and returns the rectangle that remains free.
	 */
	private static <T> Rectangle2D layoutRow(List<ITreeMapNode<T>> row, double rowArea, Rectangle2D free,
			double scale) {
		boolean horizontal = free.getWidth() >= free.getHeight();
		double side = Math.min(free.getWidth(), free.getHeight());
		double thickness = 0;
		if (side > 0) {
			thickness = rowArea / side;
		}
		double position = 0;
		for (ITreeMapNode<T> child : row) {
			double length = 0;
			if (rowArea > 0) {
				length = side * scaledArea(child, scale) / rowArea;
			}
			if (horizontal) {
				child.setLayoutRectangle(
						new Rectangle2D.Double(free.getX(), free.getY() + position, thickness, length));
			} else {
				child.setLayoutRectangle(
						new Rectangle2D.Double(free.getX() + position, free.getY(), length, thickness));
			}
			position += length;
		}
		if (horizontal) {
			return new Rectangle2D.Double(free.getX() + thickness, free.getY(),
					Math.max(0, free.getWidth() - thickness), free.getHeight());
		}
		return new Rectangle2D.Double(free.getX(), free.getY() + thickness, free.getWidth(),
				Math.max(0, free.getHeight() - thickness));
	}

	/** Returns the worst (largest) aspect ratio of the rectangles of the given row placed along the given side. */
	private static <T> double worstAspectRatio(List<ITreeMapNode<T>> children, int start, int end, double rowArea,
			double side, double scale) {
		if (rowArea <= 0 || side <= 0) {
			return Double.MAX_VALUE;
		}
		double thickness = rowArea / side;
		double worst = 0;
		for (int i = start; i < end; i++) {
			double length = side * scaledArea(children.get(i), scale) / rowArea;
			if (length <= 0) {
				continue;
			}
			worst = Math.max(worst, Math.max(length / thickness, thickness / length));
		}
		return worst;
	}

	private static double scaledArea(ITreeMapNode<?> node, double scale) {
		return Math.max(0, node.getArea()) * scale;
	}
}
