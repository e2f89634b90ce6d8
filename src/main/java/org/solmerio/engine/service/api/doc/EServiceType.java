package org.solmerio.engine.service.api.doc;

/** The kind of a REST endpoint. */
public enum EServiceType {

	/** Part of the public REST API (the default). */
	API,

	/** Used by the web user interface only. */
	WEB_UI,

	/** Used for debugging only. */
	DEBUG
}
