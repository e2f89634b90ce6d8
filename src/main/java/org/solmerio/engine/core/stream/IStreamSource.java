package org.solmerio.engine.core.stream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Spliterator;
import java.util.function.Consumer;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.function.RunnableWithException;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Analogue to {@link Spliterator}, but allowing for the method
 * {@link #tryAdvance(Consumer)} to throw an exception. Splitting is not
 * supported.
 * <p>
 * By default, {@link #close()} does nothing, thus it isn't strictly necessary to
 * call {@link #close()}. However, when a stream source is no longer used,
 * {@link #close()} should be called to e.g. release resources.
 * </p>
 * 
 * @param <E>
 *            The type for the exception, this source may throw.
 */
@SuppressWarnings({ "javadoc", "restriction" })
public interface IStreamSource<T, E extends Exception> extends AutoCloseable {

	/**
	 * If a remaining element exists, performs the given action on it, returning
	 * {@code true}; else returns {@code false}.
	 *
	 * @param action
	 *            The action
	 * @return {@code false} if no remaining elements existed upon entry to this
	 *         method, else {@code true}.
	 * @throws E
	 */
	boolean tryAdvance(Consumer<? super T> action) throws E;

	/**
	 * Returns the class instance for the exception type {@code E} of this
	 * stream source.
	 */
	Class<E> exceptionType();

	// Nothing to release by default; implementations holding resources override this.
	@Override
	default void close() throws E {
	}

	// Long.MAX_VALUE means unknown, as for Spliterator.estimateSize.
	default long estimateSize() throws E {
		return Long.MAX_VALUE;
	}

	default long getExactSizeIfKnown() throws E {
		// Checking for SIZED directly, because estimateSize() might return
		// something else depending on its implementation
		return (characteristics() & Spliterator.SIZED) == 0 ? -1L : estimateSize();
	}

	// No characteristics by default, so getExactSizeIfKnown returns -1 unless SIZED is reported.
	default int characteristics() throws E {
		return 0;
	}

	// By default the source is not SORTED, so this throws IllegalStateException, as Spliterator
	// does for unsorted sources.
	default Comparator<? super T> getComparator() {
		throw new IllegalStateException();
	}

	/*
	 * WRAPPERS
	 */

	/**
	 * Returns an {@link IStreamSource} built from a "conventional"
	 * {@link Spliterator}.
	 * <p>
	 * <b>Caution:</b> it is strongly advised to directly call
	 * {@link #close()}, once the returned stream source is no longer used.
	 * Failure to do so will prevent e.g. resources from being released.
	 */
	static <T, E extends Exception> IStreamSource<T, E> ofSpliterator(
			Spliterator<T> spliterator, Class<E> exceptionType) {
		return ofSpliterator(spliterator, null, exceptionType);
	}

	/**
	 * Returns an {@link IStreamSource} built from a "conventional"
	 * {@link Spliterator}.
	 * <p>
	 * <b>Caution:</b> it is strongly advised to directly call
	 * {@link #close()}, once the returned stream source is no longer used.
	 * Failure to do so will prevent e.g. resources from being released.
	 */
	static <T, E extends Exception> IStreamSource<T, E> ofSpliterator(
			Spliterator<T> spliterator,
			@Nullable RunnableWithException<E> onClose, Class<E> exceptionType) {
		CCSMAssert.isNotNull(spliterator, () -> String.format("Expected \"%s\" to be not null", "spliterator"));
		CCSMAssert.isNotNull(exceptionType, () -> String.format("Expected \"%s\" to be not null", "exceptionType"));
		return new IStreamSource<>() {
			@Override
			public boolean tryAdvance(Consumer<? super T> action) {
				return spliterator.tryAdvance(action);
			}

			@Override
			public void close() throws E {
				if (onClose != null) {
					onClose.run();
				}
			}

			@Override
			public Class<E> exceptionType() {
				return exceptionType;
			}

			@Override
			public long estimateSize() {
				return spliterator.estimateSize();
			}

			@Override
			public long getExactSizeIfKnown() {
				return spliterator.getExactSizeIfKnown();
			}

			@Override
			public int characteristics() {
				return spliterator.characteristics();
			}

			@Override
			public Comparator<? super T> getComparator() {
				return spliterator.getComparator();
			}
		};
	}

	/**
	 * Returns an {@link IStreamSource} built from a "conventional"
	 * {@link Iterator}.
	 * <p>
	 * <b>Caution:</b> it is strongly advised to directly call
	 * {@link #close()}, once the returned stream source is no longer used.
	 * Failure to do so will prevent e.g. resources from being released.
	 */
	static <T, E extends Exception> IStreamSource<T, E> ofIterator(
			Iterator<T> iterator, Class<E> exceptionType) {
		return ofIterator(iterator, null, exceptionType);
	}

	/**
	 * Returns an {@link IStreamSource} built from an {@link IIteratorWithException}.
	 *
	 * @param onClose
	 *            A method invoked when the {@link #close()} method is called.
	 *            May be {@code null}.
	 */
	static <T, E extends Exception> IStreamSource<T, E> ofIterator(
			IIteratorWithException<T, E> iterator,
			@Nullable RunnableWithException<E> onClose, Class<E> exceptionType) {
		CCSMAssert.isNotNull(iterator, () -> String.format("Expected \"%s\" to be not null", "iterator"));
		CCSMAssert.isNotNull(exceptionType, () -> String.format("Expected \"%s\" to be not null", "exceptionType"));
		// Sizes and characteristics stay at the interface defaults: size unknown, no
		// characteristics.
		return new IStreamSource<>() {

			@Override
			public boolean tryAdvance(Consumer<? super T> action) throws E {
				// hasNext is asked before next, so each call consumes at most one element and an
				// exhausted iterator yields false without calling next.
				boolean hadElement = iterator.hasNext();
				if (hadElement) {
					action.accept(iterator.next());
				}
				return hadElement;
			}

			@Override
			public void close() throws E {
				if (onClose != null) {
					onClose.run();
				}
			}

			@Override
			public Class<E> exceptionType() {
				return exceptionType;
			}
		};
	}

	/**
	 * Returns an {@link IStreamSource} built from a "conventional"
	 * {@link Iterator}.
	 * <p>
	 * <b>Caution:</b> it is strongly advised to directly call
	 * {@link #close()}, once the returned stream source is no longer used.
	 * Failure to do so will prevent e.g. resources from being released.
	 * 
	 * @param onClose
	 *            A method invoked when the {@link #close()} method is called.
	 *            May be {@code null}.
	 */
	static <T, E extends Exception> IStreamSource<T, E> ofIterator(
			Iterator<T> iterator, @Nullable RunnableWithException<E> onClose,
			Class<E> exceptionType) {
		IIteratorWithException<T, E> iteratorWithException = IIteratorWithException.ofIterator(iterator, onClose);
		// onClose goes into the adapter only; this source's close runs the adapter's close, so
		// onClose runs once per close rather than twice.
		return ofIterator(iteratorWithException, iteratorWithException::close, exceptionType);
	}

	/**
	 * Returns an {@link IStreamSource} built from a "conventional"
	 * {@link Iterable}.
	 */
	static <T, E extends Exception> IStreamSource<T, E> ofIterable(
			Iterable<T> iterable, Class<E> exceptionType) {
		return ofIterable(iterable, null, exceptionType);
	}

	/**
	 * Returns an {@link IStreamSource} built from a "conventional"
	 * {@link Iterable}.
	 * 
	 * @param onClose
	 *            A method invoked when the {@link #close()} method is called.
	 *            May be {@code null}.
	 */
	static <T, E extends Exception> IStreamSource<T, E> ofIterable(
			Iterable<T> iterable, RunnableWithException<E> onClose,
			Class<E> exceptionType) {
		// The iterator is obtained now, not on first access; repeated calls give independent
		// sources only if the iterable hands out fresh iterators.
		return ofIterator(iterable.iterator(), onClose, exceptionType);
	}

	/**
	 * Returns an {@link IStreamSource} built from the given elements.
	 */
	@SafeVarargs
	static <T, E extends Exception> IStreamSource<T, E> of(Class<E> exceptionType, T first, T... further) {
		return of(exceptionType, null, first, further);
	}

	/**
	 * Returns an {@link IStreamSource} built from the given elements.
	 * 
	 * @param onClose
	 *            A method invoked when the {@link #close()} method is called.
	 *            May be {@code null}.
	 */
	@SafeVarargs
	static <T, E extends Exception> IStreamSource<T, E> of(Class<E> exceptionType,
			RunnableWithException<E> onClose, T first, T... further) {
		// Yields first, then further in order. With two further elements index moves -1, 0, 1, 2:
		// first, further[0], further[1], then hasNext is false.
		Iterator<T> iter = new Iterator<>() {

			// -1 denotes that the first element has not been returned yet
			int index = -1;

			@Override
			public boolean hasNext() {
				// -1 < further.length holds even for an empty array, so first is always returned,
				// also when it is null.
				return index < further.length;
			}

			@Override
			public T next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				if (index < 0) {
					index = 0;
					return first;
				}
				return further[index++];
			}
		};
		return ofIterator(iter, onClose, exceptionType);
	}

	/**
	 * Returns an {@link IStreamSource}, which is lazy regarding its initialization.
	 * Initialization of the underlying stream source happens, when the first item
	 * of it is requested.
	 *
	 * @param supplier
	 *            A supplier providing the underlying stream source.
	 * @param exceptionType
	 *            The type of possible exceptions thrown. See {@link
	 *            IStreamSource#exceptionType()}.
	 * @param characteristics
	 *            The characteristics of the underlying stream source. See {@link
	 *            IStreamSource#characteristics()}. Is used to implement some
	 *            methods of this stream source as non-blocking.
	 * @param exactSize
	 *            The exact size of the underlying stream source. See {@link
	 *            IStreamSource#getExactSizeIfKnown()}. Is used to implement
	 *            some methods of this stream source as non-blocking.
	 * @param comparator
	 *            The comparator to use for the underlying stream source, if it
	 *            has one. May be {@code null}. It is used to implement some
	 *            methods of this stream source as non-blocking. See {@link
	 *            IStreamSource#getComparator()}.
	 */
	static <T, E extends Exception> IStreamSource<T, E> lazySource(
			@NonNull SupplierWithException<@NonNull IStreamSource<T, E>, E> supplier,
			@NonNull Class<E> exceptionType, int characteristics,
			long exactSize, @Nullable Comparator<? super T> comparator) {
		CCSMAssert.isNotNull(supplier, () -> String.format("Expected \"%s\" to be not null", "supplier"));
		CCSMAssert.isNotNull(exceptionType, () -> String.format("Expected \"%s\" to be not null", "exceptionType"));

		// A non-null supplier marks the uninitialized state; it is cleared once the delegate
		// exists, which also lets it be garbage collected.
		class LazyStreamSource implements IStreamSource<T, E> {

			private final Class<E> exceptionType;
			/**
			 * Volatile is what makes the double-checked locking work: delegate is written before
			 * supplier is nulled, so a thread reading null here also sees delegate.
			 */
			private volatile SupplierWithException<IStreamSource<T, E>, E> supplier;
			private IStreamSource<T, E> delegate;

			private LazyStreamSource(
					SupplierWithException<IStreamSource<T, E>, E> supplier,
					Class<E> exceptionType) {
				this.supplier = supplier;
				this.exceptionType = exceptionType;
			}

			private boolean isInitialized() {
				return this.supplier == null;
			}

			private IStreamSource<T, E> initDelegate()
					throws E {
				if (!isInitialized()) {
					// Use double-checked locking, to prevent unnecessary
					// synchronization
					synchronized (this) {
						if (!isInitialized()) {
							// If the supplier throws or returns null, supplier stays set and the
							// next call tries again.
							this.delegate = Objects
									.requireNonNull(this.supplier.get(),
											"Supplier provided null result");
							// Must follow the delegate assignment; nulling first would let another
							// thread see an initialized source with a null delegate.
							this.supplier = null;
						}
					}
				}
				return this.delegate;
			}

			@Override
			public boolean tryAdvance(Consumer<? super T> action)
					throws E {
				return initDelegate().tryAdvance(action);
			}

			@Override
			public Class<E> exceptionType() {
				return exceptionType;
			}

			@Override
			public void close() throws E {
				// Closing before the first element is requested never calls the supplier; a later
				// tryAdvance would still create the delegate.
				if (isInitialized()) {
					this.delegate.close();
				}
			}

			@Override
			public long estimateSize() throws E {
				// Before initialization, size, characteristics and comparator are answered from
				// the factory arguments, so these queries never trigger the supplier.
				if (isInitialized()) {
					return delegate.estimateSize();
				}
				if (hasCharacteristics(Spliterator.SIZED)) {
					return exactSize;
				}
				return Long.MAX_VALUE;
			}

			@Override
			public long getExactSizeIfKnown() throws E {
				if (isInitialized()) {
					return delegate.getExactSizeIfKnown();
				}
				if (hasCharacteristics(Spliterator.SIZED)) {
					return exactSize;
				}
				return -1;
			}

			@Override
			public int characteristics() throws E {
				if (isInitialized()) {
					return delegate.characteristics();
				}
				return characteristics;
			}

			@Override
			public Comparator<? super T> getComparator() {
				if (isInitialized()) {
					return delegate.getComparator();
				}
				// comparator may be null for a SORTED source, which by Spliterator convention
				// means natural order.
				if (hasCharacteristics(Spliterator.SORTED)) {
					return comparator;
				}
				throw new IllegalStateException();
			}

			/**
			 * True only if every bit of characteristic is set in the given characteristics.
			 */
			private boolean hasCharacteristics(int characteristic) {
				return (characteristics & characteristic) == characteristic;
			}
		}

		return new LazyStreamSource(supplier, exceptionType);
	}

	/**
	 * Returns an {@link IStreamSource} built from an array of other
	 * {@link IStreamSource}s.
	 *
	 * @param <T>
	 *            The stream source element type.
	 * @param <E>
	 *            The type of {@link Exception} the elements may throw.
	 * @return An {@link IStreamSource} built from an array of other
	 *         {@link IStreamSource}s.
	 */
	@SafeVarargs
	static <T, E extends Exception> IStreamSource<T, E> concat(IStreamSource<T, E> first, IStreamSource<T, E>... further) {
		CCSMAssert.isNotNull(first, () -> String.format("Expected \"%s\" to be not null", "first"));
		CCSMAssert.isNotNull(further, () -> String.format("Expected \"%s\" to be not null", "further"));
		// Arrays.asList only views the array; the overload below copies it into its own list.
		return concat(first, Arrays.asList(further));
	}

	/**
	 * Returns an {@link IStreamSource} built from a list of other
	 * {@link IStreamSource}s.
	 *
	 * @param <T>
	 *            The stream source element type.
	 * @param <E>
	 *            The type of {@link Exception} the elements may throw.
	 * @return An {@link IStreamSource} built from a list of other
	 *         {@link IStreamSource}s.
	 */
	static <T, E extends Exception> IStreamSource<T, E> concat(IStreamSource<T, E> first, Collection<IStreamSource<T, E>> further) {
		CCSMAssert.isNotNull(first, () -> String.format("Expected \"%s\" to be not null", "first"));
		CCSMAssert.isNotNull(further, () -> String.format("Expected \"%s\" to be not null", "further"));
		// One extra slot for first, which stays ahead of further. The exception type is taken from
		// first alone.
		List<IStreamSource<T, E>> sources = new ArrayList<>(further.size() + 1);
		sources.add(first);
		sources.addAll(further);
		return new ConcatenatedStreamSource<>(sources, first.exceptionType());
	}
}
