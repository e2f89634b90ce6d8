package org.solmerio.lib.commons.collections;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.stream.Collector;

import org.solmerio.lib.commons.function.BiConsumerWithException;
import org.solmerio.lib.commons.function.PredicateWithException;

/**
 * Static helper methods for working with collections.
 */
public final class CollectionUtils {

	private CollectionUtils() {
		// static helpers only
	}

	/** A function that may throw a checked exception. */
	@FunctionalInterface
	public interface FunctionWithException<T, R, E extends Exception>
			extends org.solmerio.lib.commons.function.FunctionWithException<T, R, E> {
		// only narrows the name
	}

	/** A consumer that may throw a checked exception. */
	@FunctionalInterface
	public interface ConsumerWithException<T, E extends Exception>
			extends org.solmerio.lib.commons.function.ConsumerWithException<T, E> {
		// only narrows the name
	}

	/** A consumer that may throw two kinds of checked exceptions. */
	@FunctionalInterface
	public interface ConsumerWithTwoExceptions<T, E1 extends Exception, E2 extends Exception>
			extends org.solmerio.lib.commons.function.ConsumerWithTwoExceptions<T, E1, E2> {
		// only narrows the name
	}

	/** A bi-consumer that may throw a checked exception. */
	@FunctionalInterface
	public interface BiConsumerWithException<T, U, E extends Exception>
			extends org.solmerio.lib.commons.function.BiConsumerWithException<T, U, E> {
		// only narrows the name
	}

	/** A supplier that may throw two kinds of checked exceptions. */
	@FunctionalInterface
	public interface SupplierWithTwoExceptions<T, E1 extends Exception, E2 extends Exception> {

		/** Gets a result. */
		T get() throws E1, E2;
	}

	/** Returns whether the collection is null or empty. */
	public static boolean isNullOrEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	/** Returns the given list or an empty list if it is null. */
	public static <T> List<T> emptyIfNull(List<T> list) {
		if (list == null) {
			return emptyList();
		}
		return list;
	}

	/** Returns the given set or an empty set if it is null. */
	public static <T> Set<T> emptyIfNull(Set<T> set) {
		if (set == null) {
			return emptySet();
		}
		return set;
	}

	/** Returns an empty unmodifiable list. */
	public static <T> UnmodifiableList<T> emptyList() {
		return new UnmodifiableList<>(Collections.emptyList());
	}

	/** Returns an empty unmodifiable set. */
	public static <T> UnmodifiableSet<T> emptySet() {
		return new UnmodifiableSet<>(Collections.emptySet());
	}

	/** Returns an empty unmodifiable map. */
	public static <K, V> UnmodifiableMap<K, V> emptyMap() {
		return new UnmodifiableMap<>(Collections.emptyMap());
	}

	/** Returns the result a collector gives for no elements. */
	public static <T, A, R> R emptyResult(Collector<T, A, R> collector) {
		return collector.finisher().apply(collector.supplier().get());
	}

	/** Returns an unmodifiable view of the list. */
	public static <T> UnmodifiableList<T> asUnmodifiable(List<T> list) {
		return new UnmodifiableList<>(list);
	}

	/** Returns an unmodifiable view of the set. */
	public static <T> UnmodifiableSet<T> asUnmodifiable(Set<T> set) {
		return new UnmodifiableSet<>(set);
	}

	/** Returns an unmodifiable view of the map. */
	public static <K, V> UnmodifiableMap<K, V> asUnmodifiable(Map<K, V> map) {
		return new UnmodifiableMap<>(map);
	}

	/** Returns a new, sorted, unmodifiable list of the elements. */
	public static <T extends Comparable<? super T>> UnmodifiableList<T> asSortedUnmodifiableList(
			Collection<T> collection) {
		return new UnmodifiableList<>(sort(collection));
	}

	/** Returns a new hash set with the given elements. */
	@SafeVarargs
	public static <T> HashSet<T> asHashSet(T... elements) {
		return new HashSet<>(Arrays.asList(elements));
	}

	/** Returns a new hash set with the given elements. */
	public static <T> HashSet<T> asHashSet(Collection<? extends T> elements) {
		return new HashSet<>(elements);
	}

	/** Fills the given map with the given pairs and returns it. */
	@SafeVarargs
	public static <K, V, M extends Map<K, V>> M asMap(M map, ImmutablePair<? extends K, ? extends V>... pairs) {
		for (ImmutablePair<? extends K, ? extends V> pair : pairs) {
			map.put(pair.getFirst(), pair.getSecond());
		}
		return map;
	}

	/** Returns a new hash map with the given pairs. */
	@SafeVarargs
	public static <K, V> HashMap<K, V> asMap(ImmutablePair<? extends K, ? extends V>... pairs) {
		return asMap(new HashMap<>(), pairs);
	}

	/** Returns a map from the keys to the values at the same index. Both lists must have the same size. */
	public static <K, V> Map<K, V> zipAsMap(List<? extends K> keys, List<? extends V> values) {
		if (keys.size() != values.size()) {
			throw new IllegalArgumentException(
					"Keys and values must have the same size: " + keys.size() + " != " + values.size());
		}
		Map<K, V> result = new HashMap<>();
		for (int i = 0; i < keys.size(); i++) {
			result.put(keys.get(i), values.get(i));
		}
		return result;
	}

	/** Returns a new list with the mapped elements. */
	public static <T, R> List<R> map(Collection<T> collection, Function<? super T, ? extends R> mapper) {
		List<R> result = new ArrayList<>(collection.size());
		for (T element : collection) {
			result.add(mapper.apply(element));
		}
		return result;
	}

	/** Returns a new list with the mapped elements. */
	public static <T, R> List<R> map(T[] array, Function<? super T, ? extends R> mapper) {
		return map(Arrays.asList(array), mapper);
	}

	/** Returns a new map with the mapped keys and values. */
	public static <K, V, K2, V2> Map<K2, V2> map(Map<K, V> map, Function<? super K, ? extends K2> keyMapper,
			Function<? super V, ? extends V2> valueMapper) {
		Map<K2, V2> result = new HashMap<>();
		for (Map.Entry<K, V> entry : map.entrySet()) {
			result.put(keyMapper.apply(entry.getKey()), valueMapper.apply(entry.getValue()));
		}
		return result;
	}

	/** Returns a new list with the mapped elements; the first exception thrown by the mapper is passed on. */
	public static <T, R, E extends Exception> List<R> mapWithException(Collection<T> collection,
			org.solmerio.lib.commons.function.FunctionWithException<? super T, ? extends R, ? extends E> mapper)
			throws E {
		List<R> result = new ArrayList<>(collection.size());
		for (T element : collection) {
			result.add(mapper.apply(element));
		}
		return result;
	}

	/** Returns a new set with the mapped elements. */
	public static <T, R> Set<R> mapToSet(Collection<T> collection, Function<? super T, ? extends R> mapper) {
		Set<R> result = new HashSet<>();
		for (T element : collection) {
			result.add(mapper.apply(element));
		}
		return result;
	}

	/** Returns a new list with the elements the filter accepts. */
	public static <T> List<T> filter(Collection<T> collection, Predicate<? super T> filter) {
		List<T> result = new ArrayList<>();
		for (T element : collection) {
			if (filter.test(element)) {
				result.add(element);
			}
		}
		return result;
	}

	/** Returns a new set with the elements the filter accepts. */
	public static <T> Set<T> filterToSet(Collection<T> collection, Predicate<? super T> filter) {
		Set<T> result = new HashSet<>();
		for (T element : collection) {
			if (filter.test(element)) {
				result.add(element);
			}
		}
		return result;
	}

	/** Returns a new list with the elements the filter accepts; the first exception thrown is passed on. */
	public static <T, E extends Exception> List<T> filterWithException(Collection<T> collection,
			PredicateWithException<? super T, ? extends E> filter) throws E {
		List<T> result = new ArrayList<>();
		for (T element : collection) {
			if (filter.test(element)) {
				result.add(element);
			}
		}
		return result;
	}

	/** Returns a new list with the mapped elements that the filter accepts. */
	public static <T, R> List<R> filterAndMap(Collection<T> collection, Predicate<? super T> filter,
			Function<? super T, ? extends R> mapper) {
		List<R> result = new ArrayList<>();
		for (T element : collection) {
			if (filter.test(element)) {
				result.add(mapper.apply(element));
			}
		}
		return result;
	}

	/** Returns a new list with all elements that are not null. */
	public static <T> List<T> filterNullEntries(Collection<T> collection) {
		return filter(collection, element -> element != null);
	}

	/** Returns whether the predicate holds for any element. */
	public static <T> boolean anyMatch(Collection<T> collection, Predicate<? super T> predicate) {
		for (T element : collection) {
			if (predicate.test(element)) {
				return true;
			}
		}
		return false;
	}

	/** Returns whether the predicate holds for all elements. */
	public static <T> boolean allMatch(Collection<T> collection, Predicate<? super T> predicate) {
		for (T element : collection) {
			if (!predicate.test(element)) {
				return false;
			}
		}
		return true;
	}

	/** Calls the action for the elements of both collections at the same position. Both must have the same size. */
	public static <S, T> void forEach(Collection<S> first, Collection<T> second,
			BiConsumer<? super S, ? super T> action) {
		checkSameSize(first, second);
		Iterator<T> secondIterator = second.iterator();
		for (S element : first) {
			action.accept(element, secondIterator.next());
		}
	}

	/**
	 * Calls the action for the elements of both collections at the same position. Both must have the same size.
	 * The first exception thrown is passed on.
	 */
	public static <S, T, E extends Exception> void forEachWithException(Collection<S> first, Collection<T> second,
			BiConsumerWithException<? super S, ? super T, ? extends E> action) throws E {
		checkSameSize(first, second);
		Iterator<T> secondIterator = second.iterator();
		for (S element : first) {
			action.accept(element, secondIterator.next());
		}
	}

	private static void checkSameSize(Collection<?> first, Collection<?> second) {
		if (first.size() != second.size()) {
			throw new IllegalArgumentException(
					"Collections must have the same size: " + first.size() + " != " + second.size());
		}
	}

	/** Returns a new list with the elements sorted in their natural order. */
	public static <T extends Comparable<? super T>> List<T> sort(Collection<T> collection) {
		List<T> result = new ArrayList<>(collection);
		Collections.sort(result);
		return result;
	}

	/** Returns a new list with the elements sorted by the comparator. */
	public static <T> List<T> sort(Collection<T> collection, Comparator<? super T> comparator) {
		List<T> result = new ArrayList<>(collection);
		result.sort(comparator);
		return result;
	}

	/** Sorts the pair list in place by its first elements. */
	public static <S, T> void sortByFirst(PairList<S, T> list, Comparator<? super S> comparator) {
		list.sortByFirst(comparator);
	}

	/** Returns a new list with the elements in reverse order. */
	public static <T> List<T> reverse(Collection<T> collection) {
		List<T> result = new ArrayList<>(collection);
		Collections.reverse(result);
		return result;
	}

	/** Returns any element of the collection or null if it is empty. */
	public static <T> T getAny(Collection<T> collection) {
		Iterator<T> iterator = collection.iterator();
		if (!iterator.hasNext()) {
			return null;
		}
		return iterator.next();
	}

	/** Returns the last element of the list. */
	public static <T> T getLast(List<T> list) {
		return list.get(list.size() - 1);
	}

	/** Returns whether the index is valid for the collection. */
	public static boolean isValidIndex(int index, Collection<?> collection) {
		return index >= 0 && index < collection.size();
	}

	/** Returns the indices of all null elements of the list. */
	public static <T> List<Integer> getNullIndices(List<T> list) {
		List<Integer> result = new ArrayList<>();
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i) == null) {
				result.add(i);
			}
		}
		return result;
	}

	/** Returns the elements of the list at the given indices. */
	public static <T> List<T> getIndices(List<T> list, List<Integer> indices) {
		List<T> result = new ArrayList<>(indices.size());
		for (int index : indices) {
			result.add(list.get(index));
		}
		return result;
	}

	/** Sets the values at the given indices; the i-th value goes to the i-th index. */
	public static <T> void setValuesAtIndices(List<T> list, List<Integer> indices, List<? extends T> values) {
		checkSameSize(indices, values);
		for (int i = 0; i < indices.size(); i++) {
			list.set(indices.get(i), values.get(i));
		}
	}

	/** Removes all elements after the first {@code length} elements from the list. */
	public static <T> void truncateEnd(List<T> list, int length) {
		if (list.size() > length) {
			list.subList(length, list.size()).clear();
		}
	}

	/** Returns a list of the given size with the values the supplier creates for each index. */
	public static <T> List<T> repeat(IntFunction<? extends T> supplier, int count) {
		List<T> result = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			result.add(supplier.apply(i));
		}
		return result;
	}

	/** Removes all given elements from the collection. Returns whether the collection changed. */
	public static <T> boolean removeAll(Collection<T> collection, Collection<?> elementsToRemove) {
		boolean changed = false;
		for (Object element : elementsToRemove) {
			changed |= collection.remove(element);
		}
		return changed;
	}

	/** Returns a new set holding the elements of all collections. */
	@SafeVarargs
	public static <T> HashSet<T> unionSet(Collection<? extends T> collection,
			Collection<? extends T>... otherCollections) {
		HashSet<T> result = new HashSet<>(collection);
		for (Collection<? extends T> otherCollection : otherCollections) {
			result.addAll(otherCollection);
		}
		return result;
	}

	/** Returns a new set holding the elements of all collections. */
	public static <T> HashSet<T> unionSetAll(Collection<? extends Collection<? extends T>> collections) {
		HashSet<T> result = new HashSet<>();
		for (Collection<? extends T> collection : collections) {
			result.addAll(collection);
		}
		return result;
	}

	/** Returns a new enum set holding the elements of both sets. */
	public static <E extends Enum<E>> EnumSet<E> enumUnionSet(EnumSet<E> first, Set<E> second) {
		EnumSet<E> result = EnumSet.copyOf(first);
		result.addAll(second);
		return result;
	}

	/** Returns a new list holding the elements of all collections in order. */
	@SafeVarargs
	public static <T> List<T> unionList(Collection<? extends T>... collections) {
		List<T> result = new ArrayList<>();
		for (Collection<? extends T> collection : collections) {
			result.addAll(collection);
		}
		return result;
	}

	/** Returns a new set with the elements that are in all collections. */
	@SafeVarargs
	public static <T> HashSet<T> intersectionSet(Collection<T>... collections) {
		HashSet<T> result = new HashSet<>();
		if (collections.length == 0) {
			return result;
		}
		result.addAll(collections[0]);
		for (int i = 1; i < collections.length; i++) {
			result.retainAll(asHashSet(collections[i]));
		}
		return result;
	}

	/** Returns a new set with the elements of the first collection that are not in the second. */
	public static <T> HashSet<T> differenceSet(Collection<T> collection, Collection<?> elementsToRemove) {
		HashSet<T> result = new HashSet<>(collection);
		removeAll(result, elementsToRemove);
		return result;
	}

	/** Returns a new set with the elements of the first collection that are not in the second. */
	public static <T> Set<T> subtract(Collection<T> collection, Collection<?> elementsToRemove) {
		return differenceSet(collection, elementsToRemove);
	}

	/**
	 * Returns the elements of the first collection whose key (as given by the key function) is not the key of
	 * any element of the second collection, in their order.
	 */
	public static <T, K> List<T> difference(Function<? super T, K> keyFunction, Collection<T> collection,
			Collection<T> elementsToRemove) {
		Set<K> keysToRemove = mapToSet(elementsToRemove, keyFunction);
		return filter(collection, element -> !keysToRemove.contains(keyFunction.apply(element)));
	}

	/** Returns an array of the given element type with the elements of the collection. */
	@SuppressWarnings("unchecked")
	public static <T> T[] toArray(Collection<? extends T> collection, Class<T> type) {
		return collection.toArray((T[]) Array.newInstance(type, collection.size()));
	}

	/** Returns a new array holding the elements of both arrays; its element type is that of the first. */
	@SuppressWarnings("unchecked")
	public static <T> T[] concatenateArrays(T[] first, T[] second) {
		T[] result = (T[]) Array.newInstance(first.getClass().getComponentType(), first.length + second.length);
		System.arraycopy(first, 0, result, 0, first.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	/**
	 * Returns the value for the key, computing and storing it with the function if absent. The exception thrown
	 * by the function is passed on.
	 */
	public static <K, V, E extends Exception> V computeIfAbsentWithException(Map<K, V> map, K key,
			org.solmerio.lib.commons.function.FunctionWithException<? super K, ? extends V, ? extends E> function)
			throws E {
		V value = map.get(key);
		if (value == null) {
			value = function.apply(key);
			if (value != null) {
				map.put(key, value);
			}
		}
		return value;
	}

	/**
	 * Binary search over the range 0 to size-1, which must be sorted by the comparator. Returns the index of the
	 * key, or {@code -(insertion point) - 1} if it is not found (as {@link Collections#binarySearch(List, Object)}).
	 */
	public static <T> int binarySearch(T key, int size, IntFunction<? extends T> accessor,
			Comparator<? super T> comparator) {
		int low = 0;
		int high = size - 1;
		while (low <= high) {
			int middle = (low + high) >>> 1;
			int comparison = comparator.compare(accessor.apply(middle), key);
			if (comparison < 0) {
				low = middle + 1;
			} else if (comparison > 0) {
				high = middle - 1;
			} else {
				return middle;
			}
		}
		return -(low + 1);
	}

	/**
	 * Sorts the nodes so that each node comes after all its parents among the given nodes (parents that are not
	 * given are ignored). Cycles are not expected: an {@link AssertionError} is thrown if one is found.
	 */
	public static <T> List<T> bottomSortNoCyclesExpected(Collection<T> nodes,
			Function<? super T, ? extends Collection<? extends T>> parentsFunction) {
		Set<T> nodeSet = Collections.newSetFromMap(new IdentityHashMap<>());
		nodeSet.addAll(nodes);
		Set<T> done = Collections.newSetFromMap(new IdentityHashMap<>());
		Set<T> inProgress = Collections.newSetFromMap(new IdentityHashMap<>());
		List<T> result = new ArrayList<>(nodes.size());
		for (T node : nodes) {
			if (done.contains(node)) {
				continue;
			}
			// iterative depth-first search, emitting a node after all its parents
			List<T> stack = new ArrayList<>();
			List<Iterator<? extends T>> iterators = new ArrayList<>();
			stack.add(node);
			iterators.add(parentsFunction.apply(node).iterator());
			inProgress.add(node);
			while (!stack.isEmpty()) {
				Iterator<? extends T> iterator = getLast(iterators);
				if (iterator.hasNext()) {
					T parent = iterator.next();
					if (!nodeSet.contains(parent) || done.contains(parent)) {
						continue;
					}
					if (inProgress.contains(parent)) {
						throw new AssertionError("Cycle detected at node " + parent);
					}
					stack.add(parent);
					iterators.add(parentsFunction.apply(parent).iterator());
					inProgress.add(parent);
				} else {
					T finished = stack.remove(stack.size() - 1);
					iterators.remove(iterators.size() - 1);
					inProgress.remove(finished);
					done.add(finished);
					result.add(finished);
				}
			}
		}
		return result;
	}

	/**
	 * Parses a string holding several values, separated by line breaks or commas, into a list. If
	 * {@code trimAndRemoveEmpty} is set, each value is trimmed and empty values are dropped.
	 */
	public static List<String> parseMultiValueStringToList(String value, boolean trimAndRemoveEmpty) {
		List<String> result = new ArrayList<>();
		if (value == null) {
			return result;
		}
		for (String part : value.split("\\r\\n|[,\\r\\n]")) {
			if (trimAndRemoveEmpty) {
				part = part.trim();
				if (part.isEmpty()) {
					continue;
				}
			}
			result.add(part);
		}
		return result;
	}

}
