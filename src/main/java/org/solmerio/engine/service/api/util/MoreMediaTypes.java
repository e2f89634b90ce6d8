package org.solmerio.engine.service.api.util;

import jakarta.ws.rs.core.MediaType;

/** Media types that {@link MediaType} does not define. */
public class MoreMediaTypes {

	/** "text/csv" */
	public static final String TEXT_CSV = "text/csv";

	/** "text/csv" */
	public static final MediaType TEXT_CSV_TYPE = new MediaType("text", "csv");

	/** "application/zip" */
	public static final String ZIP = "application/zip";

	/** "application/zip" */
	public static final MediaType ZIP_TYPE = new MediaType("application", "zip");

	/** "text/javascript" */
	public static final String TEXT_JAVASCRIPT = "text/javascript";

	/** "text/javascript" */
	public static final MediaType TEXT_JAVASCRIPT_TYPE = new MediaType("text", "javascript");
}
