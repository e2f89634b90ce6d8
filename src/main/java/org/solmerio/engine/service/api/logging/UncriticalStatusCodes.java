/*
 * Lets one method carry several UncriticalStatusCode annotations, so each status code gets its own
 * log level override.
 */
package org.solmerio.engine.service.api.logging;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Container for repeated {@link UncriticalStatusCode} annotations. */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface UncriticalStatusCodes {
	/**
	 * Java fills this array whenever UncriticalStatusCode is repeated on one method.
	 */
	UncriticalStatusCode[] value();
}
