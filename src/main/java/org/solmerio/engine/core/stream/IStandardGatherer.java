/*
 * Builds chains of JDK gatherers fluently: each operation method appends a gatherer from
 * StandardGatherers through andThen, so calls apply left to right and the first call sees elements
 * first. The sealed hierarchy admits only an identity start and a delegating wrapper, and andThen
 * is narrowed so every step returns this interface again.
 */
package org.solmerio.engine.core.stream;

import java.util.Comparator;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Gatherer;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

public sealed interface IStandardGatherer<T, A, R> extends Gatherer<T, A, R>
		permits DelegatingStandardGatherer, IdentityStandardGatherer {

	/**
	 * Starting point for a chain; its state is Void.
	 */
	static <T> IStandardGatherer<T, Void, T> identity() {
		return new IdentityStandardGatherer<>();
	}

	static <T, A, R> IStandardGatherer<T, A, R> of(Gatherer<T, A, R> gatherer) {
		// An already-standard gatherer is returned as is, which avoids stacking delegating
		// wrappers.
		if (gatherer instanceof IStandardGatherer<T, A, R> other) {
			return other;
		}
		return new DelegatingStandardGatherer<>(gatherer);
	}

	/**
	 * For example, identity().map(f).filter(p) applies f to each element before p sees the result.
	 */
	default <RR> IStandardGatherer<T, ?, RR> map(Function<? super R, ? extends RR> mapper) {
		return andThen(StandardGatherers.map(mapper));
	}

	default IStandardGatherer<T, ?, R> filter(Predicate<? super R> filter) {
		return andThen(StandardGatherers.filter(filter));
	}

	default IStandardGatherer<T, ?, R> limit(long maxSize) {
		return andThen(StandardGatherers.limit(maxSize));
	}

	default IStandardGatherer<T, ?, R> skip(long n) {
		return andThen(StandardGatherers.skip(n));
	}

	default <RR> IStandardGatherer<T, ?, RR> mapMulti(BiConsumer<? super R, ? super Consumer<RR>> mapper) {
		return andThen(StandardGatherers.mapMulti(mapper));
	}

	default <RR> IStandardGatherer<T, ?, RR> flatMap(Function<? super R, ? extends Stream<RR>> mapper) {
		return andThen(StandardGatherers.flatMap(mapper));
	}

	default IStandardGatherer<T, ?, R> distinct() {
		return andThen(StandardGatherers.distinct());
	}

	default <E> IStandardGatherer<T, ?, R> distinctBy(Function<? super R, ? extends E> mapper) {
		return andThen(StandardGatherers.distinctBy(mapper));
	}

	@SuppressWarnings("unchecked")
	default IStandardGatherer<T, ?, R> sorted() {
		// The cast is unchecked: it fixes the sorted gatherer's element type to R with no runtime
		// check.
		IStandardGatherer<R, ?, R> sorted = (IStandardGatherer<R, ?, R>) StandardGatherers.sorted();
		return andThen(sorted);
	}

	default IStandardGatherer<T, ?, R> sorted(Comparator<? super R> comparator) {
		return andThen(StandardGatherers.sorted(comparator));
	}

	default IStandardGatherer<T, ?, R> takeWhile(Predicate<? super R> predicate) {
		return andThen(StandardGatherers.takeWhile(predicate));
	}

	default IStandardGatherer<T, ?, R> dropWhile(Predicate<? super R> predicate) {
		return andThen(StandardGatherers.dropWhile(predicate));
	}

	default IStandardGatherer<T, ?, R> peek(Consumer<? super R> consumer) {
		return andThen(StandardGatherers.peek(consumer));
	}

	default <S> IStandardGatherer<T, ?, R> filterOnReduce(S initialValue,
			IStreamWithException.ReducingFilter<R, S> reducingFilter, @Nullable Function<S, Boolean> terminationCheck) {
		// terminationCheck may be null and is passed on unchanged.
		return andThen(StandardGatherers.filterOnReduce(initialValue, reducingFilter, terminationCheck));
	}

	// Narrows the return type of Gatherer#andThen to IStandardGatherer

	@Override
	<RR> IStandardGatherer<T, ?, RR> andThen(Gatherer<? super R, ?, ? extends RR> that);
}
