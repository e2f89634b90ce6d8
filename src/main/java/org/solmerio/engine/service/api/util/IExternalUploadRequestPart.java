package org.solmerio.engine.service.api.util;

/**
 * Marker for one part of an external upload request, e.g. a report file or an
 * entry given in the request body.
 */
public interface IExternalUploadRequestPart {
	// marker interface
}
