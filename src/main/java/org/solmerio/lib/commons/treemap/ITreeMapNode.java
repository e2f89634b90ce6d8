package org.solmerio.lib.commons.treemap;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.util.Collection;

/**
 * A node of a tree map. Its area is the size it gets in the layout; for inner nodes this is the sum of the children's
 * areas.
 *
 * @param <T>
 *            the type of the data the nodes describe
 */
public interface ITreeMapNode<T> {

	/** Returns the children, which are empty for a leaf. */
	Collection<ITreeMapNode<T>> getChildren();

	/** Returns the area of the node. */
	double getArea();

	/** Returns the color of the node. */
	Color getColor();

	/** Sets the rectangle of the node, as computed by a layout algorithm such as {@link MixedTreeMapAlgorithm}. */
	void setLayoutRectangle(Rectangle2D rectangle);

	/** Returns the rectangle set by the layout. */
	Rectangle2D getLayoutRectangle();
}
