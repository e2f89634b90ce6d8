/*
 * Builds the intermediate operations of Stream as java.util.stream.Gatherers, each handed to
 * IStandardGatherer.of. Operations that keep nothing between elements use Gatherer.of; operations
 * that count, remember or buffer elements use ofSequential, whose initializer makes fresh mutable
 * state for each evaluation (a one-slot array, a HashSet, a list or a local holder). An integrator
 * returns false to stop the upstream, either because the downstream rejects or because the
 * operation itself is done, as in limit, takeWhile and filterOnReduce. Integrators wrapped in
 * ofGreedy are those that only stop when the downstream does.
 */
package org.solmerio.engine.core.stream;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.Spliterator;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Gatherer;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

/**
 * {@link IStandardGatherer}s for the intermediate operations of {@link Stream}.
 */
final class StandardGatherers {

	private StandardGatherers() {
		throw new AssertionError("Utility class");
	}

	static <T, R> IStandardGatherer<T, ?, R> map(Function<? super T, ? extends R> mapper) {
		return IStandardGatherer.of(Gatherer.<T, R> of(
				Gatherer.Integrator.ofGreedy((state, element, downstream) -> downstream.push(mapper.apply(element)))));
	}

	/**
	 * A rejected element gives true without a push, so the stream goes on; only an accepted
	 * element's push result can stop it.
	 */
	static <T> IStandardGatherer<T, ?, T> filter(Predicate<? super T> filter) {
		return IStandardGatherer.of(Gatherer.<T, T> of(Gatherer.Integrator.ofGreedy(
				(state, element, downstream) -> !filter.test(element) || downstream.push(element))));
	}

	static <T> IStandardGatherer<T, ?, T> limit(long maxSize) {
		if (maxSize < 0) {
			throw new IllegalArgumentException("Negative limit: " + maxSize);
		}
		// The count is compared before it is incremented and checked again after the push, so the
		// integrator returns false right after the last allowed element and no further element is
		// pulled. With maxSize 2: first element 0<2, pushed, count 1<2 gives true; second 1<2,
		// pushed, count 2<2 gives false. With maxSize 0 the first element fails 0<0, is not
		// pushed, and the stream stops.
		return IStandardGatherer.of(Gatherer.<T, long[], T> ofSequential(() -> new long[1], (count, element,
				downstream) -> count[0]++ < maxSize && downstream.push(element) && count[0] < maxSize));
	}

	static <T> IStandardGatherer<T, ?, T> skip(long n) {
		if (n < 0) {
			throw new IllegalArgumentException("Negative skip: " + n);
		}
		// The first n elements satisfy count[0]++ < n and are dropped with true; with n 2,
		// elements one and two pass the checks 0<2 and 1<2, and the third meets 2<2 and is pushed.
		return IStandardGatherer.of(Gatherer.<T, long[], T> ofSequential(() -> new long[1],
				Gatherer.Integrator.ofGreedy(
						(count, element, downstream) -> count[0]++ < n || downstream.push(element))));
	}

	static <T, R> IStandardGatherer<T, ?, R> mapMulti(BiConsumer<? super T, ? super Consumer<R>> mapper) {
		return IStandardGatherer.of(Gatherer.<T, R> of((state, element, downstream) -> {
			// The sink discards push's result, so the mapper may keep emitting after a rejection;
			// whether to go on is decided from isRejecting only once the mapper returns.
			Consumer<R> sink = downstream::push;
			mapper.accept(element, sink);
			return !downstream.isRejecting();
		}));
	}

	static <T, R> IStandardGatherer<T, ?, R> flatMap(Function<? super T, ? extends Stream<R>> mapper) {
		return IStandardGatherer.of(Gatherer.<T, R> of((state, element, downstream) -> {
			// Try-with-resources closes each mapped stream even if the downstream stops early or a
			// push throws, and a null stream is treated as empty.
			try (Stream<R> stream = mapper.apply(element)) {
				if (stream == null) {
					return true;
				}
				Spliterator<R> spliterator = stream.spliterator();
				// The rejection check runs before each tryAdvance, so no element is pulled from
				// the mapped stream once the downstream refuses.
				while (!downstream.isRejecting() && spliterator.tryAdvance(downstream::push)) {
					// Pushed by tryAdvance
				}
			}
			return !downstream.isRejecting();
		}));
	}

	static <T> IStandardGatherer<T, ?, T> distinct() {
		return distinctBy(Function.identity());
	}

	static <T, K> IStandardGatherer<T, ?, T> distinctBy(Function<? super T, ? extends K> mapper) {
		// Set.add returns false for a key seen before, making the expression true so the element
		// is dropped and the stream goes on; only the first element per key, by equals and
		// hashCode, is pushed.
		return IStandardGatherer.of(Gatherer.<T, Set<K>, T> ofSequential(HashSet::new, Gatherer.Integrator
				.ofGreedy((seen, element, downstream) -> !seen.add(mapper.apply(element)) || downstream.push(element))));
	}

	/** Sorts by natural order; elements that are not {@link Comparable} fail with a ClassCastException. */
	@SuppressWarnings("unchecked")
	static <T> IStandardGatherer<T, ?, T> sorted() {
		return sorted((first, second) -> ((Comparable<Object>) first).compareTo(second));
	}

	static <T> IStandardGatherer<T, ?, T> sorted(Comparator<? super T> comparator) {
		// The integrator only buffers (ArrayList.add always returns true), so nothing is emitted
		// until the upstream ends and the finisher sorts and pushes.
		return IStandardGatherer.of(Gatherer.<T, List<T>, T> ofSequential(ArrayList::new,
				Gatherer.Integrator.ofGreedy((elements, element, downstream) -> elements.add(element)),
				(elements, downstream) -> {
					// List.sort is stable, so elements that compare equal keep their arrival
					// order.
					elements.sort(comparator);
					for (T element : elements) {
						if (!downstream.push(element)) {
							return;
						}
					}
				}));
	}

	static <T> IStandardGatherer<T, ?, T> takeWhile(Predicate<? super T> predicate) {
		// Not greedy: the first element failing the predicate returns false and ends the stream
		// without being pushed.
		return IStandardGatherer.of(Gatherer.<T, T> of(
				(state, element, downstream) -> predicate.test(element) && downstream.push(element)));
	}

	static <T> IStandardGatherer<T, ?, T> dropWhile(Predicate<? super T> predicate) {
		return IStandardGatherer.of(Gatherer.<T, boolean[], T> ofSequential(() -> new boolean[] { true },
				Gatherer.Integrator.ofGreedy((dropping, element, downstream) -> {
					// Once an element fails the predicate the flag is cleared, so later elements
					// are pushed without the predicate being called again.
					if (dropping[0] && predicate.test(element)) {
						return true;
					}
					dropping[0] = false;
					return downstream.push(element);
				})));
	}

	static <T> IStandardGatherer<T, ?, T> peek(Consumer<? super T> consumer) {
		return IStandardGatherer.of(Gatherer.<T, T> of(Gatherer.Integrator.ofGreedy((state, element, downstream) -> {
			// The consumer runs before the push, for each element reaching this stage, even the
			// one whose push is rejected.
			consumer.accept(element);
			return downstream.push(element);
		})));
	}

	/**
	 * Lets an element through if the reducing filter accepts it given the state reduced from the
	 * elements let through before. Stops once the termination check, if any, holds for the state.
	 */
	static <T, S> IStandardGatherer<T, ?, T> filterOnReduce(S initialValue,
			IStreamWithException.ReducingFilter<T, S> reducingFilter, @Nullable Function<S, Boolean> terminationCheck) {
		class ReductionState {
			private S value = initialValue;
		}
		return IStandardGatherer.of(Gatherer.<T, ReductionState, T> ofSequential(ReductionState::new,
				(state, element, downstream) -> {
					// A dropped element leaves the state as it was and continues. For example,
					// with state 0, a filter keeping a sum at most 10 and a check for sum 10,
					// elements 4, 7, 6 give 4 pushed, 7 dropped (11), 6 pushed (10) and then the
					// stream stops.
					Optional<S> reduced = reducingFilter.reduce(state.value, element);
					if (reduced.isEmpty()) {
						return true;
					}
					state.value = reduced.get();
					// The element that reaches the termination state is still pushed; a null from
					// the check counts as not terminated because of Boolean.TRUE.equals.
					return downstream.push(element)
							&& (terminationCheck == null || !Boolean.TRUE.equals(terminationCheck.apply(state.value)));
				}));
	}
}
