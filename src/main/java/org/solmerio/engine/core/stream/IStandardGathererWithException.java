/*
 * Counterpart of IStandardGatherer for gatherers whose callbacks may throw E. Operations taking
 * throwing callbacks append gatherers from StandardGatherersWithException. Limit, skip, distinct
 * and both sorted variants take no throwing callback, so they reuse the plain JDK gatherers from
 * StandardGatherers through the andThen(Gatherer) overload. Both andThen overrides compose through
 * IGathererWithException and then pass the result through of, which keeps every chained step typed
 * as this interface.
 */
package org.solmerio.engine.core.stream;

import java.util.Comparator;
import java.util.function.Consumer;
import java.util.stream.Gatherer;
import java.util.stream.Stream;

import org.solmerio.lib.commons.function.BiConsumerWithException;
import org.solmerio.lib.commons.function.ConsumerWithException;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.function.PredicateWithException;

public sealed interface IStandardGathererWithException<T, A, R, E extends Exception>
		extends IGathererWithException<T, A, R, E>
		permits DelegatingStandardGathererWithException, IdentityStandardGathererWithException {

	static <T, E extends Exception> IStandardGathererWithException<T, Void, T, E> identity() {
		return new IdentityStandardGathererWithException<>();
	}

	static <T, A, R, E extends Exception> IStandardGathererWithException<T, A, R, E> of(
			IGathererWithException<T, A, R, E> gatherer) {
		// A gatherer that is already standard is returned as is, so repeated of calls do not nest
		// wrappers.
		if (gatherer instanceof IStandardGathererWithException<T, A, R, E> other) {
			return other;
		}
		return new DelegatingStandardGathererWithException<>(gatherer);
	}

	default <RR> IStandardGathererWithException<T, ?, RR, E> map(
			FunctionWithException<? super R, ? extends RR, ? extends E> mapper) {
		return andThen(StandardGatherersWithException.map(mapper));
	}

	default IStandardGathererWithException<T, ?, R, E> filter(PredicateWithException<? super R, ? extends E> filter) {
		return andThen(StandardGatherersWithException.filter(filter));
	}

	default IStandardGathererWithException<T, ?, R, E> limit(long maxSize) {
		// StandardGatherers.limit yields a JDK Gatherer, so this picks the andThen(Gatherer)
		// overload, which adapts it via IGathererWithException.of.
		return andThen(StandardGatherers.limit(maxSize));
	}

	default IStandardGathererWithException<T, ?, R, E> skip(long n) {
		return andThen(StandardGatherers.skip(n));
	}

	default <RR> IStandardGathererWithException<T, ?, RR, E> mapMulti(BiConsumerWithException<? super R, Consumer<? super RR>, ? extends E> mapper) {
		return andThen(StandardGatherersWithException.mapMulti(mapper));
	}

	default <RR> IStandardGathererWithException<T, ?, RR, E> flatMap(
			FunctionWithException<? super R, ? extends IStreamWithException<RR, ? extends E>, ? extends E> mapper) {
		// flatMap expects each mapped value to be an IStreamWithException, while flatMapStream
		// expects a plain java.util.stream.Stream; both mappers may throw E.
		return andThen(StandardGatherersWithException.flatMap(mapper));
	}

	default <RR> IStandardGathererWithException<T, ?, RR, E> flatMapStream(
			FunctionWithException<? super R, ? extends Stream<RR>, ? extends E> mapper) {
		return andThen(StandardGatherersWithException.flatMapStream(mapper));
	}

	default IStandardGathererWithException<T, ?, R, E> distinct() {
		return andThen(StandardGatherers.distinct());
	}

	default <I> IStandardGathererWithException<T, ?, R, E> distinctBy(
			FunctionWithException<? super R, ? extends I, ? extends E> mapper) {
		return andThen(StandardGatherersWithException.distinctBy(mapper));
	}

	@SuppressWarnings("unchecked")
	default IStandardGathererWithException<T, ?, R, E> sorted() {
		// Unchecked cast: the element type of the sorted gatherer is set to R without any runtime
		// check, and typing it as IStandardGatherer selects the Gatherer overload of andThen.
		IStandardGatherer<R, ?, R> sorted = (IStandardGatherer<R, ?, R>) StandardGatherers.sorted();
		return andThen(sorted);
	}

	default IStandardGathererWithException<T, ?, R, E> sorted(Comparator<? super R> comparator) {
		return andThen(StandardGatherers.sorted(comparator));
	}

	default IStandardGathererWithException<T, ?, R, E> takeWhile(PredicateWithException<? super R, ? extends E> predicate) {
		return andThen(StandardGatherersWithException.takeWhile(predicate));
	}

	default IStandardGathererWithException<T, ?, R, E> dropWhile(PredicateWithException<? super R, ? extends E> predicate) {
		return andThen(StandardGatherersWithException.dropWhile(predicate));
	}

	default IStandardGathererWithException<T, ?, R, E> peek(ConsumerWithException<? super R, ? extends E> consumer) {
		return andThen(StandardGatherersWithException.peek(consumer));
	}

	// Narrows the return types of andThen to IStandardGathererWithException

	@Override
	default <NEW_OUTPUT> IStandardGathererWithException<T, ?, NEW_OUTPUT, E> andThen(
			Gatherer<? super R, ?, ? extends NEW_OUTPUT> that) {
		// Calls the inherited composition explicitly through super, then wraps the result, because
		// that composition is declared to return only IGathererWithException.
		return of(IGathererWithException.super.andThen(that));
	}

	@Override
	default <NEW_OUTPUT> IStandardGathererWithException<T, ?, NEW_OUTPUT, E> andThen(
			IGathererWithException<? super R, ?, ? extends NEW_OUTPUT, ? extends E> that) {
		// Same wrapping for a throwing gatherer; its ? extends E bound lets a gatherer with a
		// narrower exception join the chain.
		return of(IGathererWithException.super.andThen(that));
	}
}
