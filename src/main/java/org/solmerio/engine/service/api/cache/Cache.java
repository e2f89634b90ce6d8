package org.solmerio.engine.service.api.cache;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.solmerio.engine.service.api.cache.etag.contributor.IETagContributor;

/**
 * Allows the browser to cache the responses of the annotated resource method
 * (or of all methods of the annotated resource class).
 * The ETag of a response is built from the fragments of the given
 * contributors; a request whose ETag is unchanged is answered with 304 (Not
 * Modified).
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface Cache {

	/** How many seconds the browser may use the response without asking again. */
	int maxAge();

	/**
	 * The contributors of the ETag fragments. Without contributors no ETag is
	 * sent.
	 */
	Class<? extends IETagContributor>[] eTagContributors() default {};
}
