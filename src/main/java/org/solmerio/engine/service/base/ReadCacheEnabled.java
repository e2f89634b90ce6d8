package org.solmerio.engine.service.base;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Enables caching of history access options, opened indexes and read values
 * in the project storage system used by the annotated service or method.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface ReadCacheEnabled {

	/** The maximum number of values cached per store for reading. */
	long maximumStoreCacheSize() default 10_000;
}
