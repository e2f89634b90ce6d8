package org.solmerio.engine.service.doc;

/** The scope in which a legacy service is registered. */
public enum ESolmeRioServiceScope {

	/** The service is available per project ("p/{project}/{id}"). */
	PROJECT,

	/** The service is available globally ("{id}"). */
	GLOBAL
}
