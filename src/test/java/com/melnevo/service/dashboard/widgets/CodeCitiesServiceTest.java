/*
 * Checks CodeCitiesService.layoutTreemap directly, without a server, on a hand-built tree of a
 * root and two files. After layout, each building must lie inside the unit square, must not touch
 * the other, and must keep areas in proportion to its node's area.
 */
package com.melnevo.service.dashboard.widgets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import org.junit.jupiter.api.Test;

import com.melnevo.index.dashboard.widgets.CodeCityNode;

/** Tests the layout of code cities. */
class CodeCitiesServiceTest {

	/** Buildings are laid out in the unit square by their areas, shrunk so that they don't touch. */
	@Test
	void laysOutBuildingsInUnitSquareWithoutTouching() {
		// The second argument is read as the area: the root's is given as 0 and is expected to be
		// 3 + 1 = 4 after layout.
		CodeCityNode root = new CodeCityNode("src", 0, 0, "0", "0", Color.GRAY);
		CodeCityNode big = new CodeCityNode("src/Big.java", 3, 1, "3", "300", Color.RED);
		CodeCityNode small = new CodeCityNode("src/Small.java", 1, 0.5, "1", "100", Color.GREEN);
		root.addChild(big);
		root.addChild(small);

		// The 800 by 600 bounds are passed in, yet the results are checked against the unit
		// square.
		new CodeCitiesService().layoutTreemap(root, new Rectangle(800, 600));

		assertEquals(4, root.getArea());
		Rectangle2D bigRectangle = big.getLayoutRectangle();
		Rectangle2D smallRectangle = small.getLayoutRectangle();
		assertTrue(new Rectangle2D.Double(0, 0, 1, 1).contains(bigRectangle), bigRectangle.toString());
		assertTrue(new Rectangle2D.Double(0, 0, 1, 1).contains(smallRectangle), smallRectangle.toString());
		assertFalse(bigRectangle.intersects(smallRectangle));
		double ratio = (bigRectangle.getWidth() * bigRectangle.getHeight())
				/ (smallRectangle.getWidth() * smallRectangle.getHeight());
		assertEquals(3, ratio, 0.01);
		// Big takes 3 of the area 4, which is 0.75 of the square, shrunk by 0.95 in each
		// dimension: 0.9025 × 0.75 ≈ 0.677.
		assertEquals(0.95 * 0.95 * 0.75, bigRectangle.getWidth() * bigRectangle.getHeight(), 0.01);
	}
}
