/*
 * Builds the intermediate operations of IStreamWithException as gatherers whose functions may
 * throw E, using the IGathererWithException factories in the same way StandardGatherers uses
 * Gatherer. Stateless operations go through of, while distinctBy and dropWhile go through
 * ofSequential so each evaluation gets its own set or flag. A checked exception thrown by a
 * mapper, predicate or consumer leaves the integrator unchanged. Integrators return false to stop
 * the upstream when the downstream rejects or, for takeWhile, when the predicate fails; greedy
 * ones stop only on the downstream.
 */
package org.solmerio.engine.core.stream;

import java.util.HashSet;
import java.util.Set;
import java.util.Spliterator;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.solmerio.lib.commons.function.BiConsumerWithException;
import org.solmerio.lib.commons.function.ConsumerWithException;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.function.PredicateWithException;

/**
 * {@link IGathererWithException}s for the intermediate operations of {@link IStreamWithException}
 * whose functions may throw {@code E}.
 */
final class StandardGatherersWithException {

	private StandardGatherersWithException() {
		throw new AssertionError("Utility class");
	}

	static <T, R, E extends Exception> IGathererWithException<T, ?, R, E> map(
			FunctionWithException<? super T, ? extends R, ? extends E> mapper) {
		return IGathererWithException.<T, R, E> of(IGathererWithException.IntegratorWithException
				.greedy((state, element, downstream) -> downstream.push(mapper.apply(element))));
	}

	static <T, E extends Exception> IGathererWithException<T, ?, T, E> filter(
			PredicateWithException<? super T, ? extends E> filter) {
		// An element failing the filter yields true without a push; only a pushed element can stop
		// the stream.
		return IGathererWithException.<T, T, E> of(IGathererWithException.IntegratorWithException
				.greedy((state, element, downstream) -> !filter.test(element) || downstream.push(element)));
	}

	static <T, R, E extends Exception> IGathererWithException<T, ?, R, E> mapMulti(
			BiConsumerWithException<? super T, Consumer<? super R>, ? extends E> mapper) {
		return IGathererWithException.<T, R, E> of((state, element, downstream) -> {
			// The push result is dropped by the sink, so stopping is decided from isRejecting
			// after the mapper has finished.
			Consumer<? super R> sink = downstream::push;
			mapper.accept(element, sink);
			return !downstream.isRejecting();
		});
	}

	static <T, R, E extends Exception> IGathererWithException<T, ?, R, E> flatMap(
			FunctionWithException<? super T, ? extends IStreamWithException<R, ? extends E>, ? extends E> mapper) {
		return IGathererWithException.<T, R, E> of((state, element, downstream) -> {
			// A null from the mapper is treated as an empty stream.
			IStreamWithException<R, ? extends E> stream = mapper.apply(element);
			if (stream == null) {
				return true;
			}
			// source() is terminal for the nested stream, which is then read element by element
			// here.
			IStreamSource<R, ? extends E> source = stream.source();
			try {
				while (!downstream.isRejecting() && source.tryAdvance(downstream::push)) {
					// Pushed by tryAdvance
				}
			} finally {
				// The finally block closes the source even when tryAdvance, a push or the nested
				// stream's own functions throw, E included.
				source.close();
			}
			return !downstream.isRejecting();
		});
	}

	static <T, R, E extends Exception> IGathererWithException<T, ?, R, E> flatMapStream(
			FunctionWithException<? super T, ? extends Stream<R>, ? extends E> mapper) {
		return IGathererWithException.<T, R, E> of((state, element, downstream) -> {
			// Try-with-resources closes each plain mapped stream on any exit, and skips a null
			// resource, which is handled as empty just below.
			try (Stream<R> stream = mapper.apply(element)) {
				if (stream == null) {
					return true;
				}
				Spliterator<R> spliterator = stream.spliterator();
				while (!downstream.isRejecting() && spliterator.tryAdvance(downstream::push)) {
					// Pushed by tryAdvance
				}
			}
			return !downstream.isRejecting();
		});
	}

	static <T, K, E extends Exception> IGathererWithException<T, ?, T, E> distinctBy(
			FunctionWithException<? super T, ? extends K, ? extends E> mapper) {
		// A repeated key makes Set.add return false, so the element is dropped with true; each
		// key's first element is pushed.
		return IGathererWithException.<T, Set<K>, T, E> ofSequential(HashSet::new,
				IGathererWithException.IntegratorWithException.greedy(
						(seen, element, downstream) -> !seen.add(mapper.apply(element)) || downstream.push(element)));
	}

	static <T, E extends Exception> IGathererWithException<T, ?, T, E> takeWhile(
			PredicateWithException<? super T, ? extends E> predicate) {
		// The first element that fails the predicate returns false and ends the stream unpushed;
		// for this reason the integrator is not greedy.
		return IGathererWithException.<T, T, E> of(
				(state, element, downstream) -> predicate.test(element) && downstream.push(element));
	}

	static <T, E extends Exception> IGathererWithException<T, ?, T, E> dropWhile(
			PredicateWithException<? super T, ? extends E> predicate) {
		return IGathererWithException.<T, boolean[], T, E> ofSequential(() -> new boolean[] { true },
				IGathererWithException.IntegratorWithException.greedy((dropping, element, downstream) -> {
					// After the first failing element the flag stays false, so the predicate is
					// not called again and every later element is pushed.
					if (dropping[0] && predicate.test(element)) {
						return true;
					}
					dropping[0] = false;
					return downstream.push(element);
				}));
	}

	static <T, E extends Exception> IGathererWithException<T, ?, T, E> peek(
			ConsumerWithException<? super T, ? extends E> consumer) {
		return IGathererWithException.<T, T, E> of(
				IGathererWithException.IntegratorWithException.greedy((state, element, downstream) -> {
					// The consumer sees each element before it is pushed, and an exception it
					// throws means the element is never pushed.
					consumer.accept(element);
					return downstream.push(element);
				}));
	}

}
