package org.solmerio.engine.persistence.index.keyed;

import java.util.Comparator;
import java.util.Set;

/**
 * Describes the objects of an {@link IKeyedObjectIndex}: their key and their named fields, which queries filter on
 * and results are sorted by.
 */
public interface IKeyedObjectDescriber<T> {

	/** Returns the key under which the object is stored. */
	String getKey(T object);

	/** Returns the names of the fields of the objects. */
	Set<String> getFieldNames();

	/** Returns the value of the field of the object (<code>null</code> if it has none). */
	Object getFieldValue(T object, String fieldName);

	/**
	 * Returns a comparator ordering objects by the value of the field (missing values first; comparable values in
	 * their natural order, others by their string form), or <code>null</code> if the field is unknown.
	 */
	default <S extends T> Comparator<S> getValueComparator(String fieldName) {
		if (!getFieldNames().contains(fieldName)) {
			return null;
		}
		return (first, second) -> compareValues(getFieldValue(first, fieldName), getFieldValue(second, fieldName));
	}

	/** Compares two field values (see {@link #getValueComparator(String)}). */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int compareValues(Object first, Object second) {
		if (first == null || second == null) {
			return Boolean.compare(first != null, second != null);
		}
		if (first instanceof Comparable comparable && first.getClass().isInstance(second)) {
			return comparable.compareTo(second);
		}
		return first.toString().compareTo(second.toString());
	}
}
