package org.solmerio.engine.persistence.index;

import java.util.ArrayList;
import java.util.List;

import org.atteo.classindex.ClassIndex;

/**
 * Finds the index classes of the program. Classes annotated with {@link Index} are listed at compile time (the
 * annotation is indexed by classindex).
 */
public class IndexCrawler {

	/** Returns all global index classes, sorted by name. */
	public static List<Class<? extends IGlobalIndex>> collectGlobalIndices() {
		List<Class<? extends IGlobalIndex>> indexClasses = new ArrayList<>();
		for (Class<?> annotatedClass : ClassIndex.getAnnotated(Index.class)) {
			if (IGlobalIndex.class.isAssignableFrom(annotatedClass)) {
				indexClasses.add(annotatedClass.asSubclass(IGlobalIndex.class));
			}
		}
		indexClasses.sort((first, second) -> first.getName().compareTo(second.getName()));
		return indexClasses;
	}
}
