package org.solmerio.engine.core.stream;

import java.util.Comparator;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.IntFunction;
import java.util.stream.Collector;
import java.util.stream.Gatherer;
import java.util.stream.Stream;

import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.function.BiConsumerWithException;
import org.solmerio.lib.commons.function.BiFunctionWithException;
import org.solmerio.lib.commons.function.ConsumerWithException;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.function.PredicateWithException;
import org.solmerio.lib.commons.function.RunnableWithException;
import org.solmerio.lib.commons.function.SupplierWithException;

/**
 * Analogue to {@link Stream} whose functional arguments may throw the checked exception {@code E},
 * which the terminal operations pass on to the caller. Like a {@link Stream}, an instance can be
 * used for one operation only.
 *
 * @param <T>
 *            The type of the elements.
 * @param <E>
 *            The type of {@link Exception} the operations may throw.
 */
public interface IStreamWithException<T, E extends Exception> {

	/**
	 * Starts wrapping a plain {@link Stream}; {@link StreamWrapper#withException(Class)} gives the
	 * exception type.
	 */
	static <T> StreamWrapper<T> wrap(Stream<T> stream) {
		return new StreamWrapper<>(stream);
	}

	/*
	 * INTERMEDIATE OPERATIONS
	 */

	IStreamWithException<T, E> filter(PredicateWithException<? super T, ? extends E> filter);

	<R> IStreamWithException<R, E> map(FunctionWithException<? super T, ? extends R, ? extends E> mapper);

	<R> IStreamWithException<R, E> flatMap(
			FunctionWithException<? super T, ? extends IStreamWithException<? extends R, ? extends E>, ? extends E> mapper);

	/** Like {@link #flatMap(FunctionWithException)}, but the mapper returns plain streams. */
	<R> IStreamWithException<R, E> flatMapStream(
			FunctionWithException<? super T, ? extends Stream<? extends R>, ? extends E> mapper);

	<R> IStreamWithException<R, E> mapMulti(BiConsumerWithException<? super T, Consumer<? super R>, ? extends E> mapper);

	/** Keeps the first element of each group of elements that the mapper maps to equal keys. */
	IStreamWithException<T, E> distinctBy(FunctionWithException<T, ?, ? extends E> mapper);

	IStreamWithException<T, E> distinct();

	IStreamWithException<T, E> sorted(Comparator<? super T> comparator);

	IStreamWithException<T, E> peek(ConsumerWithException<? super T, ? extends E> action);

	IStreamWithException<T, E> limit(long maxSize);

	IStreamWithException<T, E> skip(long n);

	IStreamWithException<T, E> takeWhile(PredicateWithException<? super T, ? extends E> predicate);

	IStreamWithException<T, E> dropWhile(PredicateWithException<? super T, ? extends E> predicate);

	<R> IStreamWithException<R, E> gather(Gatherer<? super T, ?, R> gatherer);

	<R> IStreamWithException<R, E> gather(IGathererWithException<? super T, ?, R, E> gatherer);

	/** Pairs the elements of both streams in order; ends with the shorter one. */
	<U> IStreamWithException<Pair<T, U>, E> zip(IStreamWithException<U, E> other);

	/** Registers a handler that runs once the stream is closed after its terminal operation. */
	IStreamWithException<T, E> afterTerminal(RunnableWithException<? extends E> terminalHandler);

	/*
	 * TERMINAL OPERATIONS
	 */

	/** Consumes this stream. Close the iterator to close the stream. */
	IIteratorWithException<T, E> toIterator();

	/** Consumes this stream. Close the source to close the stream. */
	IStreamSource<T, E> source();

	Object[] toArray() throws E;

	T[] toArray(IntFunction<T[]> generator) throws E;

	void forEach(ConsumerWithException<? super T, ? extends E> action) throws E;

	T reduce(T identity, BiFunctionWithException<T, T, T, ? extends E> accumulator) throws E;

	Optional<T> reduce(BiFunctionWithException<T, T, T, ? extends E> accumulator) throws E;

	<U> U reduce(U identity, BiFunctionWithException<U, ? super T, U, ? extends E> accumulator,
			BiFunctionWithException<U, U, U, ? extends E> combiner) throws E;

	<R> R collect(SupplierWithException<R, ? extends E> supplier,
			BiConsumerWithException<R, ? super T, ? extends E> accumulator,
			BiConsumerWithException<R, R, ? extends E> combiner) throws E;

	<R, A> R collect(Collector<? super T, A, R> collector) throws E;

	<R, A> R collect(ICollectorWithException<? super T, A, R, ? extends E> collector) throws E;

	Optional<T> min(Comparator<? super T> comparator) throws E;

	Optional<T> max(Comparator<? super T> comparator) throws E;

	long count() throws E;

	boolean anyMatch(PredicateWithException<? super T, ? extends E> predicate) throws E;

	boolean allMatch(PredicateWithException<? super T, ? extends E> predicate) throws E;

	boolean noneMatch(PredicateWithException<? super T, ? extends E> predicate) throws E;

	Optional<T> findFirst() throws E;

	Optional<T> findAny() throws E;

	/**
	 * A plain {@link Stream} waiting for the exception type of the {@link IStreamWithException}
	 * built from it.
	 */
	record StreamWrapper<T>(Stream<T> stream) {

		/** Returns the stream as {@link IStreamWithException}; closing it closes the wrapped stream. */
		public <E extends Exception> IStreamWithException<T, E> withException(Class<E> exceptionType) {
			return new DelegatingStreamWithException<>(
					IStreamSource.ofSpliterator(stream.spliterator(), stream::close, exceptionType));
		}
	}

	/**
	 * Decides per element, based on a state reduced from the elements let through before, whether
	 * the element is let through.
	 *
	 * @param <T>
	 *            The type of the elements.
	 * @param <S>
	 *            The type of the state.
	 */
	@FunctionalInterface
	interface ReducingFilter<T, S> {

		/**
		 * Returns the new state if the element is let through, or empty if it is dropped, which
		 * leaves the state unchanged.
		 */
		Optional<S> reduce(S state, T element);
	}
}
