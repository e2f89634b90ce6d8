package org.solmerio.engine.persistence.index;

import java.lang.reflect.Modifier;

import org.solmerio.engine.persistence.cache.IndexWithCache;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.store.IStore;

/** Checks that index classes can be opened by the schema aware storage systems. */
public class IndexValidationUtils {

	/**
	 * Checks that the index class is concrete, has an {@link Index} annotation and a public constructor taking the
	 * store (followed by one cache access per class of its {@link IndexWithCache} annotation). Throws an
	 * {@link IllegalArgumentException} otherwise.
	 */
	public static void validateIndexClass(Class<? extends IStorageIndex> indexClass) {
		if (Modifier.isAbstract(indexClass.getModifiers())) {
			throw new IllegalArgumentException("Index class " + indexClass.getName() + " is abstract");
		}
		if (indexClass.getAnnotation(Index.class) == null) {
			throw new IllegalArgumentException("Index class " + indexClass.getName() + " has no @Index annotation");
		}
		int cacheCount = 0;
		IndexWithCache cacheAnnotation = indexClass.getAnnotation(IndexWithCache.class);
		if (cacheAnnotation != null) {
			cacheCount = cacheAnnotation.value().length;
		}
		Class<?>[] parameterTypes = new Class<?>[cacheCount + 1];
		parameterTypes[0] = IStore.class;
		for (int i = 1; i <= cacheCount; i++) {
			parameterTypes[i] = SynchronizedCacheAccess.class;
		}
		try {
			indexClass.getConstructor(parameterTypes);
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException("Index class " + indexClass.getName()
					+ " has no public constructor taking the store and " + cacheCount + " cache accesses", e);
		}
	}
}
