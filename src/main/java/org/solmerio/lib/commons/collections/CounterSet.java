package org.solmerio.lib.commons.collections;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A set that counts how often each element was added. Elements never added have the count 0.
 */
@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public class CounterSet<E> implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The counts by element, in the order the elements were first added. */
	@JsonProperty("map")
	private final Map<E, Integer> map = new LinkedHashMap<>();

	/** Adds one to the count of the element. Returns the new count. */
	public int inc(E element) {
		return inc(element, 1);
	}

	/** Adds the given increment to the count of the element. Returns the new count. */
	public int inc(E element, int increment) {
		return map.merge(element, increment, Integer::sum);
	}

	/** Adds the increment to the count of each element (an increment of 0 just registers the elements). */
	public void incAll(Collection<? extends E> elements, int increment) {
		for (E element : elements) {
			inc(element, increment);
		}
	}

	/** Adds the counts of the other counter set to this one. */
	public void add(CounterSet<? extends E> other) {
		for (Map.Entry<? extends E, Integer> entry : other.map.entrySet()) {
			inc(entry.getKey(), entry.getValue());
		}
	}

	/** Returns the count of the element (0 if it was never added). */
	public int getValue(E element) {
		return map.getOrDefault(element, 0);
	}

	/** Removes all elements. */
	public void clear() {
		map.clear();
	}

	/** Returns the counts of all elements. */
	public Collection<Integer> values() {
		return Collections.unmodifiableCollection(map.values());
	}

	/** Returns a new map from the elements to their counts. */
	public Map<E, Integer> toMap() {
		return new LinkedHashMap<>(map);
	}

	/**
	 * Prints one line "element: count" per element, the largest count first. With {@code showPercentages}, each
	 * line also shows the share of the count in the total.
	 */
	public void printValueDistribution(PrintWriter writer, boolean showPercentages) {
		int total = getTotal();
		for (E element : getKeysByValueDescending()) {
			int value = map.get(element);
			writer.print(element + ": " + value);
			if (showPercentages && total > 0) {
				writer.printf(Locale.ENGLISH, " (%.1f%%)", 100.0 * value / total);
			}
			writer.println();
		}
		writer.flush();
	}

	/** Returns the elements that were added. */
	public Set<E> getKeys() {
		return Collections.unmodifiableSet(map.keySet());
	}

	/** Returns the elements ordered by their count, largest first. */
	public List<E> getKeysByValueDescending() {
		List<E> result = new ArrayList<>(map.keySet());
		result.sort((left, right) -> Integer.compare(map.get(right), map.get(left)));
		return result;
	}

	/** Returns the sum of all counts. */
	public int getTotal() {
		int total = 0;
		for (int value : map.values()) {
			total += value;
		}
		return total;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof CounterSet<?> counterSet && map.equals(counterSet.map);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(map);
	}

	@Override
	public String toString() {
		return map.toString();
	}
}
