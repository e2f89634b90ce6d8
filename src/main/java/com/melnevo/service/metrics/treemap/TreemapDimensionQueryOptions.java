package com.melnevo.service.metrics.treemap;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import java.awt.Rectangle;

/**
 * Parameters to choose the dimensions for the treemap to layout
 */
public class TreemapDimensionQueryOptions {

	public static final String HEIGHT_PARAMETER = "height";

	public static final String HEIGHT_DESCRIPTION = "The height for the treemap to layout.";

	public static final String WIDTH_PARAMETER = "width";

	public static final String WIDTH_DESCRIPTION = "The width for the treemap to layout.";

	/** Default width in pixel */
	public static final int DEFAULT_WIDTH = 4000;

	/** Default width in pixel as {@link String} */
	public static final String DEFAULT_WIDTH_STRING = "4000";

	/** Default height in pixel */
	public static final int DEFAULT_HEIGHT = 3000;

	/** Default height in pixel as {@link String} */
	public static final String DEFAULT_HEIGHT_STRING = "3000";

	/** Requested width in pixel */
	@QueryParam(WIDTH_PARAMETER)
	@Parameter(description = WIDTH_DESCRIPTION)
	@DefaultValue(DEFAULT_WIDTH_STRING)
	private int treemapWidth;

	/** Requested height in pixel */
	@QueryParam(HEIGHT_PARAMETER)
	@Parameter(description = HEIGHT_DESCRIPTION)
	@DefaultValue(DEFAULT_HEIGHT_STRING)
	private int treemapHeight;

	/**
	 * Values come from the query or from defaults of 3000 by 4000 pixels. Each default string must
	 * match its int constant, because the annotation needs a constant string.
	 */
	public int getTreemapHeight() {
		return treemapHeight;
	}

	public int getTreemapWidth() {
		return treemapWidth;
	}

	/**
	 * Get the requested dimension (width and height) for the treemap to layout
	 */
	public Rectangle getDimension() {
		// The rectangle is placed at origin 0,0 with the requested size. Width and height are
		// passed through unchecked, so zero or negative values reach the layout as they are.
		return new Rectangle(treemapWidth, treemapHeight);
	}

}
