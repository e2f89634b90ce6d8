package org.solmerio.engine.service.api.cache;

import org.glassfish.jersey.message.GZipEncoder;

/**
 * GZip content encoder used with Jersey's encoding filter. Compression is done
 * by Jersey's {@link GZipEncoder}; whether a response may be cached has no
 * influence on the encoding.
 */
public class CacheIgnoringGZipEncoder extends GZipEncoder {
	// the encoding is done by the super class
}
