package org.solmerio.lib.commons.collections;

import org.solmerio.lib.commons.function.FunctionWithException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collector;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * A list of pairs, stored as two parallel lists. Cheaper than a list of {@link Pair} objects and allows
 * to access the first and second elements separately.
 */
public class PairList<S, T> implements Iterable<Pair<S, T>>, Serializable {

	private static final long serialVersionUID = 1L;

	/** The first elements. */
	private final ArrayList<S> firstElements;

	/** The second elements. */
	private final ArrayList<T> secondElements;

	/** Constructor. */
	public PairList() {
		this(16);
	}

	/** Constructor with an initial capacity. */
	public PairList(int initialCapacity) {
		firstElements = new ArrayList<>(initialCapacity);
		secondElements = new ArrayList<>(initialCapacity);
	}

	/** Copy constructor. */
	public PairList(PairList<? extends S, ? extends T> other) {
		this(other.size());
		addAll(other);
	}

	/** Constructor that fills the list with the entries of the given map. */
	public PairList(Map<? extends S, ? extends T> map) {
		this(map.size());
		for (Map.Entry<? extends S, ? extends T> entry : map.entrySet()) {
			add(entry.getKey(), entry.getValue());
		}
	}

	/** Creates a list with a single entry. */
	public static <S, T> PairList<S, T> from(S first, T second) {
		PairList<S, T> result = new PairList<>(1);
		result.add(first, second);
		return result;
	}

	/** Creates a list from the entries of the given map. */
	public static <S, T> PairList<S, T> fromMap(Map<? extends S, ? extends T> map) {
		return new PairList<>(map);
	}

	/** Creates a list from the given pairs. */
	@SafeVarargs
	public static <S, T> PairList<S, T> fromPairs(ImmutablePair<? extends S, ? extends T>... pairs) {
		PairList<S, T> result = new PairList<>(pairs.length);
		for (ImmutablePair<? extends S, ? extends T> pair : pairs) {
			result.add(pair.getFirst(), pair.getSecond());
		}
		return result;
	}

	/** Creates a list with the elements of both lists at the same index. Both lists must have the same size. */
	public static <S, T> PairList<S, T> zip(List<? extends S> firstValues, List<? extends T> secondValues) {
		if (firstValues.size() != secondValues.size()) {
			throw new IllegalArgumentException("Lists must have the same size: " + firstValues.size() + " != "
					+ secondValues.size());
		}
		PairList<S, T> result = new PairList<>(firstValues.size());
		for (int i = 0; i < firstValues.size(); i++) {
			result.add(firstValues.get(i), secondValues.get(i));
		}
		return result;
	}

	/** Returns a new list holding the entries of all given lists in order. */
	@SafeVarargs
	public static <S, T> PairList<S, T> concatenate(PairList<? extends S, ? extends T>... lists) {
		int size = 0;
		for (PairList<? extends S, ? extends T> list : lists) {
			size += list.size();
		}
		PairList<S, T> result = new PairList<>(size);
		for (PairList<? extends S, ? extends T> list : lists) {
			result.addAll(list);
		}
		return result;
	}

	/** Returns a new empty list. */
	public static <S, T> PairList<S, T> emptyPairList() {
		return new PairList<>(0);
	}

	/** Returns a collector that collects pairs into a {@link PairList}. */
	public static <S, T> Collector<ImmutablePair<S, T>, ?, PairList<S, T>> toPairList() {
		return Collector.of(PairList::new, PairList::add, (left, right) -> {
			left.addAll(right);
			return left;
		});
	}

	/** Returns the number of entries. */
	public int size() {
		return firstElements.size();
	}

	/** Returns whether the list is empty. */
	public boolean isEmpty() {
		return firstElements.isEmpty();
	}

	/** Adds an entry. */
	public void add(S first, T second) {
		firstElements.add(first);
		secondElements.add(second);
	}

	/** Adds an entry. */
	public void add(ImmutablePair<? extends S, ? extends T> pair) {
		add(pair.getFirst(), pair.getSecond());
	}

	/** Adds all entries of the given list. */
	public void addAll(PairList<? extends S, ? extends T> other) {
		firstElements.addAll(other.firstElements);
		secondElements.addAll(other.secondElements);
	}

	/** Inserts an entry at the given index, moving later entries back. */
	public void insert(int index, S first, T second) {
		firstElements.add(index, first);
		secondElements.add(index, second);
	}

	/** Returns the first element at the given index. */
	public S getFirst(int index) {
		return firstElements.get(index);
	}

	/** Returns the second element at the given index. */
	public T getSecond(int index) {
		return secondElements.get(index);
	}

	/** Sets the second element at the given index. */
	public void setSecond(int index, T value) {
		secondElements.set(index, value);
	}

	/** Returns a copy of the list of first elements. */
	public List<S> extractFirstList() {
		return new ArrayList<>(firstElements);
	}

	/** Returns a copy of the list of second elements. */
	public List<T> extractSecondList() {
		return new ArrayList<>(secondElements);
	}

	/** Returns the second elements of all entries whose first element matches the filter. */
	public List<T> extractSecondElementsFilteredByFirst(Predicate<? super S> filter) {
		List<T> result = new ArrayList<>();
		for (int i = 0; i < size(); i++) {
			if (filter.test(firstElements.get(i))) {
				result.add(secondElements.get(i));
			}
		}
		return result;
	}

	/** Returns an unmodifiable view of the first elements. */
	public List<S> getFirstList() {
		return Collections.unmodifiableList(firstElements);
	}

	/** Returns an unmodifiable view of the second elements. */
	public List<T> getSecondList() {
		return Collections.unmodifiableList(secondElements);
	}

	/** Removes the entry at the given index. */
	public void remove(int index) {
		firstElements.remove(index);
		secondElements.remove(index);
	}

	/** Removes all entries for which the predicate holds. Returns whether anything was removed. */
	public boolean removeIf(BiPredicate<? super S, ? super T> predicate) {
		int target = 0;
		for (int i = 0; i < size(); i++) {
			S first = firstElements.get(i);
			T second = secondElements.get(i);
			if (!predicate.test(first, second)) {
				firstElements.set(target, first);
				secondElements.set(target, second);
				target++;
			}
		}
		boolean removed = target < size();
		firstElements.subList(target, size()).clear();
		secondElements.subList(target, secondElements.size()).clear();
		return removed;
	}

	/** Removes all entries. */
	public void clear() {
		firstElements.clear();
		secondElements.clear();
	}

	/** Returns a new list with the entries from {@code fromIndex} (inclusive) to {@code toIndex} (exclusive). */
	public PairList<S, T> subList(int fromIndex, int toIndex) {
		PairList<S, T> result = new PairList<>(toIndex - fromIndex);
		result.firstElements.addAll(firstElements.subList(fromIndex, toIndex));
		result.secondElements.addAll(secondElements.subList(fromIndex, toIndex));
		return result;
	}

	/** Sorts the entries by their first elements with the given comparator (stable). */
	public void sortByFirst(Comparator<? super S> comparator) {
		sort(Comparator.comparing(ImmutablePair::getFirst, comparator));
	}

	/** Sorts the entries with the given comparator on pairs (stable). */
	public void sort(Comparator<? super Pair<S, T>> comparator) {
		List<Pair<S, T>> pairs = new ArrayList<>(size());
		forEach(pair -> pairs.add(pair));
		pairs.sort(comparator);
		clear();
		for (Pair<S, T> pair : pairs) {
			add(pair.getFirst(), pair.getSecond());
		}
	}

	/** Calls the action for each entry. */
	public void forEach(BiConsumer<? super S, ? super T> action) {
		for (int i = 0; i < size(); i++) {
			action.accept(firstElements.get(i), secondElements.get(i));
		}
	}

	/** Returns a new list whose first elements are mapped with the given function. */
	public <R, E extends Exception> PairList<R, T> mapFirst(FunctionWithException<? super S, ? extends R, E> mapper)
			throws E {
		PairList<R, T> result = new PairList<>(size());
		for (int i = 0; i < size(); i++) {
			result.add(mapper.apply(firstElements.get(i)), secondElements.get(i));
		}
		return result;
	}

	/** Returns a new list whose second elements are mapped with the given function. */
	public <R, E extends Exception> PairList<S, R> mapSecond(FunctionWithException<? super T, ? extends R, E> mapper)
			throws E {
		PairList<S, R> result = new PairList<>(size());
		for (int i = 0; i < size(); i++) {
			result.add(firstElements.get(i), mapper.apply(secondElements.get(i)));
		}
		return result;
	}

	/** Returns a new list with the entries for which the predicate holds. */
	public PairList<S, T> filter(BiPredicate<? super S, ? super T> predicate) {
		PairList<S, T> result = new PairList<>();
		for (int i = 0; i < size(); i++) {
			if (predicate.test(firstElements.get(i), secondElements.get(i))) {
				result.add(firstElements.get(i), secondElements.get(i));
			}
		}
		return result;
	}

	/** Returns the entries as a map (later entries win) in list order. */
	public Map<S, T> toMap() {
		Map<S, T> result = new LinkedHashMap<>();
		forEach(result::put);
		return result;
	}

	/** Returns a stream of the entries as pairs. */
	public Stream<Pair<S, T>> stream() {
		return StreamSupport.stream(spliterator(), false);
	}

	@Override
	public Iterator<Pair<S, T>> iterator() {
		return new Iterator<>() {
			private int index = 0;

			@Override
			public boolean hasNext() {
				return index < size();
			}

			@Override
			public Pair<S, T> next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				Pair<S, T> result = new Pair<>(firstElements.get(index), secondElements.get(index));
				index++;
				return result;
			}
		};
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof PairList<?, ?> otherList)) {
			return false;
		}
		return firstElements.equals(otherList.firstElements) && secondElements.equals(otherList.secondElements);
	}

	@Override
	public int hashCode() {
		return Objects.hash(firstElements, secondElements);
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder("[");
		for (int i = 0; i < size(); i++) {
			if (i > 0) {
				result.append(",");
			}
			result.append("(").append(firstElements.get(i)).append(",").append(secondElements.get(i)).append(")");
		}
		return result.append("]").toString();
	}
}
