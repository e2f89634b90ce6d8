package org.solmerio.engine.persistence.cache;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an index whose constructor takes a {@link SynchronizedCacheAccess} for each of the given cache classes, in
 * this order, after the store.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IndexWithCache {

	/** The cache classes handed to the constructor. */
	Class<? extends StorageCacheBase>[] value();
}
