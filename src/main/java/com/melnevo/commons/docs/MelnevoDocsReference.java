package com.melnevo.commons.docs;

/**
 * Links into the online documentation.
 */
public class MelnevoDocsReference {

	/** Base URL of the documentation. */
	private static final String DOCS_BASE_URL = "https://docs.melnevo.com/";

	/** Returns the URL of the documentation page with the given path, e.g. "reference/ui/". */
	public static String getDocsUrl(String path) {
		return DOCS_BASE_URL + path;
	}
}
