package org.solmerio.engine.service.shared;

import io.swagger.v3.oas.annotations.Parameter;

import java.awt.Rectangle;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.QueryParam;

/** Query options for the dimensions of a treemap layout. */
public class TreemapDimensionOptions {

	/** Name of the height query parameter. */
	public static final String HEIGHT_PARAMETER = "height";

	/** Description of the height query parameter. */
	public static final String HEIGHT_DESCRIPTION = "The height for the treemap to layout.";

	/** Name of the width query parameter. */
	public static final String WIDTH_PARAMETER = "width";

	/** Description of the width query parameter. */
	public static final String WIDTH_DESCRIPTION = "The width for the treemap to layout.";

	/** Default treemap width. */
	public static final int DEFAULT_WIDTH = 4000;

	/** Default treemap width as string, for use in annotations. */
	public static final String DEFAULT_WIDTH_STRING = "" + DEFAULT_WIDTH;

	/** Default treemap height. */
	public static final int DEFAULT_HEIGHT = 3000;

	/** Default treemap height as string, for use in annotations. */
	public static final String DEFAULT_HEIGHT_STRING = "" + DEFAULT_HEIGHT;

	/** The width of the treemap. */
	@QueryParam(WIDTH_PARAMETER)
	@DefaultValue(DEFAULT_WIDTH_STRING)
	@Parameter(description = WIDTH_DESCRIPTION)
	private int width;

	/** The height of the treemap. */
	@QueryParam(HEIGHT_PARAMETER)
	@DefaultValue(DEFAULT_HEIGHT_STRING)
	@Parameter(description = HEIGHT_DESCRIPTION)
	private int height;

	/** Returns a rectangle with the configured width and height. */
	public Rectangle getRectangle() {
		// The rectangle is anchored at the origin (0, 0). Width and height are passed on
		// unchecked: when the query parameters are absent they are 4000 and 3000, and a zero or
		// negative value yields a rectangle that Rectangle.isEmpty() reports as empty.
		return new Rectangle(width, height);
	}

}
