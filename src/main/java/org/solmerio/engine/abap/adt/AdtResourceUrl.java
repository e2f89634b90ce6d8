package org.solmerio.engine.abap.adt;

import java.net.URI;

/**
 * The URL of a resource in the ABAP Development Tools (ADT) of an SAP system,
 * with which an IDE opens the resource: {@code adt://<SID><resource path>},
 * e.g. {@code adt://NPL/sap/bc/adt/programs/programs/zreport}.
 */
public class AdtResourceUrl {

	/** The URI. */
	private final URI uri;

	/**
	 * Constructor.
	 * 
	 * @param sapSystemId
	 *            the system ID (SID) of the SAP system.
	 * @param resourcePath
	 *            the ADT path of the resource, starting with a slash.
	 */
	public AdtResourceUrl(String sapSystemId, String resourcePath) {
		uri = URI.create("adt://" + sapSystemId + resourcePath);
	}

	/** Returns the URI. */
	public URI getUri() {
		return uri;
	}
}
