package org.solmerio.engine.persistence.index;

/**
 * An index that keeps its data in a store. Implementations are annotated with {@link Index} and have a public
 * constructor taking the store (and, for {@link org.solmerio.engine.persistence.cache.IndexWithCache}, the cache
 * accesses).
 */
public interface IStorageIndex {

	/** Returns the {@link Index} annotation of the given index class. Throws an assertion error if it is missing. */
	static Index getIndexAnnotation(Class<?> indexClass) {
		Index annotation = indexClass.getAnnotation(Index.class);
		if (annotation == null) {
			throw new AssertionError("Index class " + indexClass.getName() + " has no @"
					+ Index.class.getSimpleName() + " annotation");
		}
		return annotation;
	}
}
