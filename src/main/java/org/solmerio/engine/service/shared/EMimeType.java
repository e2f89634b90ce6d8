package org.solmerio.engine.service.shared;

/** The MIME types used by the services. */
public enum EMimeType {

	/** Plain text. */
	PLAIN("text/plain"),

	/** HTML. */
	HTML("text/html"),

	/** CSV. */
	CSV("text/csv"),

	/** XML. */
	XML("application/xml"),

	/** JSON. */
	JSON("application/json"),

	/** ZIP archive. */
	ZIP("application/zip"),

	/** Binary data. */
	BINARY("application/octet-stream"),

	/** Form data. */
	FORM_URLENCODED("application/x-www-form-urlencoded"),

	/** Multipart form data. */
	MULTIPART_FORM_DATA("multipart/form-data");

	/** The type string, e.g. "text/plain". */
	private final String type;

	/** Constructor. */
	EMimeType(String type) {
		this.type = type;
	}

	/** Returns the type string, e.g. "text/plain". */
	public String getType() {
		return type;
	}

	/**
	 * Returns the MIME type for the given type string (parameters such as the
	 * charset are ignored) or <code>null</code> if it is unknown or null.
	 */
	public static EMimeType fromType(String type) {
		if (type == null) {
			return null;
		}
		String plainType = type.split(";", 2)[0].trim();
		for (EMimeType mimeType : values()) {
			if (mimeType.type.equalsIgnoreCase(plainType)) {
				return mimeType;
			}
		}
		return null;
	}
}
