package com.melnevo.commons.annotation;

import java.lang.annotation.Annotation;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.atteo.classindex.ClassIndex;

/**
 * Looks up classes in the compile-time class index (see {@link ClassIndex}). Annotations are
 * found if they are {@code @IndexAnnotated} or named by {@link MelnevoClassIndexProcessor};
 * subclasses if their base type is {@code @IndexSubclasses}.
 */
public class ClassIndexUtils {

	/** Returns the indexed classes annotated with the given annotation. */
	public static Iterable<Class<?>> getAnnotated(Class<? extends Annotation> annotation) {
		return ClassIndex.getAnnotated(annotation);
	}

	/** Returns the indexed subclasses of the given type that are neither abstract nor interfaces. */
	public static <T> Iterable<Class<? extends T>> getConcreteSubclasses(Class<T> type) {
		List<Class<? extends T>> result = new ArrayList<>();
		for (Class<? extends T> subclass : ClassIndex.getSubclasses(type)) {
			if (!subclass.isInterface() && !Modifier.isAbstract(subclass.getModifiers())) {
				result.add(subclass);
			}
		}
		return result;
	}
}
