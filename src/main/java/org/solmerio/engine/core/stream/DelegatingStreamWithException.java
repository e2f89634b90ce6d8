/*
 * Adapts a plain java.util.stream.Stream so that lambdas declared to throw a checked exception of
 * type E can be used in a pipeline. Each such lambda is wrapped by Unchecked, which throws any
 * Exception it catches as a private InternalException. Terminal operations and the stream-source
 * bridge then unwrap that exception and rethrow the original cause. Deriving a new stream, running
 * a terminal operation or taking the source invalidates the current instance, so every instance
 * can be consumed once. IStreamSource and Spliterator are converted into each other by
 * StreamSourceSpliterator and SpliteratorBasedStreamSource, which is how zip, flatMap and
 * toIterator exchange data with other streams. Terminal operations always close the delegate
 * afterwards, and a failure while closing is attached as a suppressed exception.
 */
package org.solmerio.engine.core.stream;

import java.util.Comparator;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.Spliterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BinaryOperator;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.Gatherer;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.error.ExceptionUtils;
import org.solmerio.lib.commons.function.BiConsumerWithException;
import org.solmerio.lib.commons.function.BiFunctionWithException;
import org.solmerio.lib.commons.function.ConsumerWithException;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.function.PredicateWithException;
import org.solmerio.lib.commons.function.RunnableWithException;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * This {@link IStreamWithException} implementation delegates its calls to an underlying {@link Stream}.
 * The exception type is needed since it is not possible to fetch the type of the first Generic of the stream
 * in the created IStreamWithException.
 *
 * @param <T> the generic type of this stream
 * @param <E> The Exception type of this stream
 */
/* package */ final class DelegatingStreamWithException<T, E extends Exception>
        implements IStreamWithException<T, E> {
    /**
     * The underlying stream used to perform the operations of the interface methods.
     */
    private final Stream<T> delegate;
    /**
     * The exception type of this Stream. Needed since it is not possible to fetch the generics information from a
     * plain java Stream.
     */
    private final Class<E> exceptionType;
    /**
     * The support class for the invalidation of this stream, i.e. invalidated streams cannot be used any more.
     */
    private final InvalidationSupport invalidationSupport;

    /**
     * Used only by newInstance. It takes an already built delegate together with the inherited
     * exception type, and it starts with fresh invalidation state, so the derived stream is usable
     * even though its parent is not.
     */
    private DelegatingStreamWithException(Stream<T> delegate, Class<E> exceptionType) {
        this.invalidationSupport = new InvalidationSupport();
        this.delegate = delegate;
        this.exceptionType = exceptionType;
    }

    /** Constructor. */
    public DelegatingStreamWithException(IStreamSource<T, E> source) {
        // Checked before asStream dereferences the source. A null source therefore fails here with
        // a clear message rather than with a NullPointerException later.
        CCSMAssert.isNotNull(source, () -> String.format("Expected \"%s\" to be not null", "source"));
        this.invalidationSupport = new InvalidationSupport();
        // The source is bridged into a sequential Stream once here. Its close action is registered
        // so that closing the delegate also closes the source.
        this.delegate = asStream(source);
        this.exceptionType = source.exceptionType();
    }

    /**
     * Returns a stream representing this stream source. This includes ensuring that closing the stream closes all
     * delegates appropriately.
     * 
     * @see IStreamSource#close()
     */
    private static <T, E extends Exception> @NonNull Stream<T> asStream(IStreamSource<T, E> source) {
        final Spliterator<T> spliterator;
        final Runnable onClose;

        // A SpliteratorBasedStreamSource comes from source() on another instance, and its
        // spliterator already throws InternalException. Reusing that spliterator and its close
        // action directly avoids a second round of unwrapping and rewrapping, and the
        // InternalException simply travels on to this stream's terminal operation.
        if (source instanceof SpliteratorBasedStreamSource<T, E> streamBasedStreamSource) {
            spliterator = streamBasedStreamSource.spliterator;
            onClose = streamBasedStreamSource.onClose;
        } else {
            // Any other source is bridged element by element. Its checked close failure is turned
            // into an InternalException, so it can pass through Stream.onClose.
            spliterator = new StreamSourceSpliterator<>(source);
            onClose = Unchecked.runnable(source::close);
        }

        // The stream is created non-parallel, which matches StreamSourceSpliterator never
        // splitting. Because the close action goes through onClose, closing the returned stream
        // closes the underlying source.
        return StreamSupport.stream(spliterator, false).onClose(onClose);
    }

    /**
     * Creates a new {@link DelegatingStreamWithException} instance for the given {@link Stream} and invalidates
     * this instance.
     * @see InvalidationSupport#invalidate()
     */
    private <R> DelegatingStreamWithException<R, E> newInstance(Stream<R> newStream) {
        // The invalidation comes first because the new stream consumes this instance's delegate.
        // Any later use of this instance must fail with IllegalStateException instead of silently
        // sharing the traversal.
        invalidationSupport.invalidate();

        return new DelegatingStreamWithException<>(newStream, exceptionType);
    }

    @Override
    public IStreamWithException<T, E> filter(PredicateWithException<? super T, ? extends E> filter) {
        // Every checked lambda handed to the delegate is wrapped by Unchecked. A failure inside it
        // therefore travels as InternalException until a terminal operation unwraps it.
        return newInstance(delegate.filter(Unchecked.predicate(filter)));
    }

    @Override
    public <R> IStreamWithException<R, E> map(
            FunctionWithException<? super T, ? extends R, ? extends E> mapper) {
        return newInstance(delegate.map(Unchecked.function(mapper)));
    }

    @Override
    public <R> IStreamWithException<R, E> flatMap(
            FunctionWithException<? super T, ? extends IStreamWithException<? extends R, ? extends E>, ? extends E> mapper) {
        // Each mapped IStreamWithException is turned into a plain Stream through its source(),
        // which invalidates that inner stream. Stream.flatMap closes each mapped stream once its
        // contents are consumed, which in turn runs the inner source's close action.
        return newInstance(
                delegate.flatMap(Unchecked.function(mapper).andThen(stream -> asStream(stream.source()))));
    }

    @Override
    public <R> IStreamWithException<R, E> flatMapStream(
            FunctionWithException<? super T, ? extends Stream<? extends R>, ? extends E> mapper) {
        // Each plain Stream returned by the mapper is wrapped with this stream's exceptionType and
        // then routed through flatMap. The cast to Stream<R> is unchecked and relies on the
        // mapper's declared element bound.
        return flatMap(
                element -> IStreamWithException.wrap((Stream<R>) mapper.apply(element))
                        .withException(exceptionType)
        );
    }

    @Override
    public <R> IStreamWithException<R, E> mapMulti(
            BiConsumerWithException<? super T, Consumer<? super R>, ? extends E> mapper) {
        return newInstance(delegate.mapMulti(Unchecked.biConsumer(mapper)));
    }

    @Override
    public IStreamWithException<T, E> distinctBy(FunctionWithException<T, ?, ? extends E> mapper) {
        var uncheckedMapper = Unchecked.function(mapper);
        // Each element is paired with its key, and equality and hashing look only at the key.
        // Stream.distinct then keeps one element per key. On an ordered stream that is the first
        // one: with String::length over "a", "bb", "c", the result is "a" and "bb".
        class Distinction {
            private final Object mapped;
            private final T original;

            private Distinction(T original, Object mapped) {
                this.original = original;
                this.mapped = mapped;
            }

            @Override
            public boolean equals(Object that) {
                // The class check keeps equality symmetric. Objects.equals lets null keys compare
                // equal, so all elements mapping to null collapse into one.
                return that != null
                        && this.getClass().equals(that.getClass())
                        && Objects.equals(this.mapped, ((Distinction) that).mapped);
            }

            @Override
            public int hashCode() {
                // This hash agrees with equals because both use only mapped. An element's own hash
                // is never computed.
                return Objects.hash(mapped);
            }
        }
        // The elements are wrapped in Distinction before distinct and unwrapped after it, so
        // downstream stages see the original elements rather than the keys.
        return newInstance(delegate
                .map(e -> new Distinction(e, uncheckedMapper.apply(e)))
                .distinct()
                .map(d -> d.original)
        );
    }

    @Override
    public IStreamWithException<T, E> distinct() {
        return newInstance(delegate.distinct());
    }

    @Override
    public IStreamWithException<T, E> sorted(Comparator<? super T> comparator) {
        return newInstance(delegate.sorted(comparator));
    }

    @Override
    public IStreamWithException<T, E> peek(ConsumerWithException<? super T, ? extends E> action) {
        return newInstance(delegate.peek(Unchecked.consumer(action)));
    }

    @Override
    public IStreamWithException<T, E> limit(long maxSize) {
        return newInstance(delegate.limit(maxSize));
    }

    @Override
    public IStreamWithException<T, E> skip(long n) {
        return newInstance(delegate.skip(n));
    }

    @Override
    public IStreamWithException<T, E> takeWhile(PredicateWithException<? super T, ? extends E> predicate) {
        return newInstance(delegate.takeWhile(Unchecked.predicate(predicate)));
    }

    @Override
    public IStreamWithException<T, E> dropWhile(PredicateWithException<? super T, ? extends E> predicate) {
        return newInstance(delegate.dropWhile(Unchecked.predicate(predicate)));
    }

    @Override
    public <R> IStreamWithException<R, E> gather(Gatherer<? super T, ?, R> gatherer) {
        // A plain Gatherer cannot throw checked exceptions, so it is passed to the delegate
        // unchanged.
        return newInstance(delegate.gather(gatherer));
    }

    @Override
    public <R> IStreamWithException<R, E> gather(IGathererWithException<? super T, ?, R, E> gatherer) {
        // Unchecked.gatherer adapts every function the gatherer exposes, so that checked failures
        // inside them become InternalException.
        return newInstance(delegate.gather(Unchecked.gatherer(gatherer)));
    }

    @Override
    public <U> IStreamWithException<Pair<T, U>, E> zip(IStreamWithException<U, E> other) {
        // Both calls to source() invalidate their streams, so neither input can be traversed
        // separately after zipping.
        IStreamSource<T, E> first = source();
        IStreamSource<U, E> second = other.source();
        IStreamSource<Pair<T, U>, E> zippingStreamSource = new ZippingStreamSource<>(first, second);
        // The public constructor is used rather than newInstance because this instance was already
        // invalidated by source(). Going through asStream also means that closing the zipped
        // stream closes the zipping source.
        return new DelegatingStreamWithException<>(zippingStreamSource);
    }

    @Override
    public IIteratorWithException<T, E> toIterator() {
        // source() invalidates this instance and hands the delegate's spliterator to the iterator.
        // The caller owns closing the iterator, which runs delegate::close.
        IStreamSource<T, E> streamSource = source();
        return new StreamSourceIterator<>(streamSource);
    }

    @Override
    public IStreamWithException<T, E> afterTerminal(RunnableWithException<? extends E> terminalHandler) {
        // The handler runs when the delegate is closed, which happens at the end of every terminal
        // operation in terminateWithResult. A checked failure in the handler surfaces from
        // closeDelegate as E.
        return newInstance(delegate.onClose(Unchecked.runnable(terminalHandler)));
    }

    @Override
    public Object[] toArray() throws E {
        return terminateWithResult(delegate::toArray);
    }

    @Override
    public T[] toArray(IntFunction<T[]> generator) throws E {
        return terminateWithResult(() -> delegate.toArray(generator));
    }

    @Override
    public void forEach(ConsumerWithException<? super T, ? extends E> action) throws E {
        // Supplier requires a value, so the void forEach is expressed as a supplier that returns
        // null and whose result is discarded.
        terminateWithResult(() -> {
            delegate.forEach(Unchecked.consumer(action));
            return null;
        });
    }

    @Override
    public T reduce(T identity, BiFunctionWithException<T, T, T, ? extends E> accumulator) throws E {
        // The method reference ::apply adapts the wrapped BiFunction to the BinaryOperator that
        // Stream.reduce expects.
        return terminateWithResult(() -> delegate.reduce(identity, Unchecked.biFunction(accumulator)::apply));
    }

    @Override
    public Optional<T> reduce(BiFunctionWithException<T, T, T, ? extends E> accumulator) throws E {
        return terminateWithResult(() -> delegate.reduce(Unchecked.biFunction(accumulator)::apply));
    }

    @Override
    public <U> U reduce(U identity, BiFunctionWithException<U, ? super T, U, ? extends E> accumulator,
            BiFunctionWithException<U, U, U, ? extends E> combiner) throws E {
        return terminateWithResult(() -> delegate.reduce(identity, Unchecked.biFunction(accumulator),
                Unchecked.biFunction(combiner)::apply));
    }

    @Override
    public <R> R collect(SupplierWithException<R, ? extends E> supplier,
            BiConsumerWithException<R, ? super T, ? extends E> accumulator,
            BiConsumerWithException<R, R, ? extends E> combiner) throws E {
        return terminateWithResult(() -> delegate.collect(Unchecked.supplier(supplier),
                Unchecked.biConsumer(accumulator), Unchecked.biConsumer(combiner)));
    }

    @Override
    public <R, A> R collect(Collector<? super T, A, R> collector) throws E {
        // A plain Collector throws only unchecked exceptions. These are not InternalException, so
        // they pass straight through terminateWithResult, and the delegate is still closed in its
        // finally block.
        return terminateWithResult(() -> delegate.collect(collector));
    }

    @Override
    public <R, A> R collect(ICollectorWithException<? super T, A, R, ? extends E> collector) throws E {
        return terminateWithResult(() -> delegate.collect(Unchecked.collector(collector)));
    }

    @Override
    public Optional<T> min(Comparator<? super T> comparator) throws E {
        return terminateWithResult(() -> delegate.min(comparator));
    }

    @Override
    public Optional<T> max(Comparator<? super T> comparator) throws E {
        return terminateWithResult(() -> delegate.max(comparator));
    }

    @Override
    public long count() throws E {
        return terminateWithResult(delegate::count);
    }

    @Override
    public boolean anyMatch(PredicateWithException<? super T, ? extends E> predicate) throws E {
        return terminateWithResult(() -> delegate.anyMatch(Unchecked.predicate(predicate)));
    }

    @Override
    public boolean allMatch(PredicateWithException<? super T, ? extends E> predicate) throws E {
        return terminateWithResult(() -> delegate.allMatch(Unchecked.predicate(predicate)));
    }

    @Override
    public boolean noneMatch(PredicateWithException<? super T, ? extends E> predicate) throws E {
        return terminateWithResult(() -> delegate.noneMatch(Unchecked.predicate(predicate)));
    }

    @Override
    public Optional<T> findFirst() throws E {
        return terminateWithResult(delegate::findFirst);
    }

    @Override
    public Optional<T> findAny() throws E {
        return terminateWithResult(delegate::findAny);
    }

    @Override
    public IStreamSource<T, E> source() {
        // Calling Stream.spliterator is a terminal step on the delegate, so this instance must be
        // invalidated first. Ownership of closing passes to whoever receives the returned source,
        // through delegate::close.
        invalidationSupport.invalidate();

        Spliterator<T> spliterator = delegate.spliterator();
        return new SpliteratorBasedStreamSource<>(spliterator, delegate::close, exceptionType);
    }

    /**
     * This is the common path of every terminal operation: invalidate, compute, unwrap any
     * InternalException into its cause, and always close the delegate.
     */
    private <R> R terminateWithResult(Supplier<R> resultProvider) throws E {
        invalidationSupport.invalidate();
        InternalException suppressing = null;

        try {
            return resultProvider.get();
        } catch (InternalException e) {
            suppressing = e;
            // unwrapAndThrow never returns normally. The return statement only satisfies the
            // compiler's need for an R value.
            return InternalException.unwrapAndThrow(e, exceptionType);
        } finally {
            // The delegate is closed even after success or an unchecked failure, so onClose
            // handlers and sources are released. The pending InternalException is passed along, so
            // a close failure can be attached to it instead of getting lost.
            closeDelegate(suppressing);
        }
    }

    private void closeDelegate(@Nullable InternalException suppressing) throws E {
        try {
            delegate.close();
        } catch (InternalException e) {
            if (suppressing != null) {
                // When both the computation and the close fail, the computation's cause is thrown,
                // and the close failure's cause is recorded on it as suppressed.
                InternalException.unwrapAndThrow(suppressing, exceptionType, e);
            } else {
                // When only closing fails, as with an afterTerminal handler throwing after a
                // successful reduce, the close failure's cause is thrown as the result.
                InternalException.unwrapAndThrow(e, exceptionType);
            }
        }
    }

    /**
     * An unchecked exception to pass on checked ones.
     */
    private static final class InternalException extends RuntimeException {

        /**
         * The exception is private and always unwrapped before leaving this class, but
         * RuntimeException is Serializable, so the field is still declared.
         */
        private static final long serialVersionUID = 1L;

        private InternalException(Throwable cause) {
            super(cause);
        }

        /**
         * An existing InternalException is rethrown as it is, so an exception that passes through
         * several wrapped lambdas is never nested twice. The method always throws, and the generic
         * R lets callers write return wrap(ex) in a method of any return type.
         */
        private static <R> @NonNull R wrap(Throwable throwable) throws InternalException {
            if (throwable instanceof InternalException internalException) {
                throw internalException;
            }
            throw new InternalException(throwable);
        }

        /**
         * Unwraps the checked exception from the InternalException. If the cause does not fit the
         * expected Exception type a ClassCastException is thrown with the cause set in its suppressed fields.<br>
         * If the cause is a RuntimeException it is thrown unmodified.
         * @param internalException The InternalException to unwrap
         * @param throwableType The expected Exception type
         * @return Nothing since the method always throws something
         * @throws E The expected checked Exception type
         * @throws ClassCastException If the cast to the Exception of type E could not be executed, with the
         * original cause added as suppressed exception.
         * @param <R> Never returns anything and is logically returning nothing. Param is only there to be able
         *            to use the
         * expression like <pre>tryAdvance(Consumer&lt;? super T&gt; action) throws E {
         *    try {
         *        return spliterator.tryAdvance(action);
         *    } catch (InternalException ex) {
         *        return unwrapAndThrow(ex, exceptionType);
         *    }
         * </pre>
         * @param <E> The expected checked Exception type
         */
        private static <R, E extends Throwable> @NonNull R unwrapAndThrow(
                InternalException internalException, Class<E> throwableType
        ) throws E {
            // This is the single-exception case. No second failure is merged into the cause.
            return unwrapAndThrow(internalException, throwableType, null);
        }

        private static <R, E extends Throwable> @NonNull R unwrapAndThrow(
                InternalException internalException, Class<E> throwableType, @Nullable InternalException suppressed
        ) throws E {
            // The wrapper itself is discarded. Only its cause is thrown, after the wrapper's
            // suppressed exceptions have been carried over onto that cause.
            Throwable cause = internalException.getCause();
            addSuppressed(cause, internalException, null);
            if (suppressed != null) {
                addSuppressed(cause, suppressed, suppressed.getCause());
            }

            // The order of checks matters. First the declared type is thrown, then runtime
            // exceptions, which Unchecked also wraps because it catches every Exception, and only
            // a checked exception of another type becomes a ClassCastException.
            if (throwableType.isInstance(cause)) {
                throw throwableType.cast(cause);
            }

            if (cause instanceof RuntimeException runtimeException) {
                throw runtimeException;
            }

            // For example, with exceptionType IOException, a wrapped SQLException ends up here.
            // The SQLException is kept as a suppressed exception of the ClassCastException.
            ClassCastException exception = new ClassCastException("Checked Exception of type %s is different from the excepted Exception type %s".formatted(
                    cause.getClass(), throwableType));

            throw ExceptionUtils.withSuppressed(exception, cause);
        }

        /**
         * This copies the wrapper's suppressed exceptions onto the real cause. A suppressed
         * InternalException contributes its own cause, and its own suppressed exceptions are
         * copied recursively, so no wrapper ends up in the chain. For example, a wrapper carrying
         * a suppressed wrapper around X gives the cause X as suppressed.
         */
        private static void addSuppressed(Throwable into, InternalException internalException, @Nullable Throwable suppressed) {
            if (suppressed != null) {
                into.addSuppressed(suppressed);
            }
            for (Throwable furtherSuppressed : internalException.getSuppressed()) {
                if (furtherSuppressed instanceof InternalException suppressedInternalException) {
                    addSuppressed(into, suppressedInternalException, suppressedInternalException.getCause());
                } else {
                    into.addSuppressed(furtherSuppressed);
                }
            }
        }

    }

    /**
     * A {@link IStreamSource} based on {@link Spliterator}.
     */
    private static record SpliteratorBasedStreamSource<T, E extends Exception>(Spliterator<T> spliterator, Runnable onClose, Class<E> exceptionType) implements IStreamSource<T, E> {

        /**
         * The spliterator may belong to a pipeline built from wrapped lambdas, so advancing it can
         * throw InternalException. That exception is turned back into E here.
         */
        @Override
        public boolean tryAdvance(Consumer<? super T> action) throws E {
            try {
                return spliterator.tryAdvance(action);
            } catch (InternalException ex) {
                return InternalException.unwrapAndThrow(ex, exceptionType);
            }
        }

        @Override
        public void close() throws E {
            try {
                onClose.run();
            } catch (InternalException e) {
                InternalException.unwrapAndThrow(e, exceptionType);
            }
        }

        @Override
        public long estimateSize() throws E {
            try {
                return spliterator.estimateSize();
            } catch (InternalException e) {
                return InternalException.unwrapAndThrow(e, exceptionType);
            }
        }

        @Override
        public long getExactSizeIfKnown() throws E {
            try {
                return spliterator.getExactSizeIfKnown();
            } catch (InternalException e) {
                return InternalException.unwrapAndThrow(e, exceptionType);
            }
        }

        @Override
        public int characteristics() throws E {
            try {
                return spliterator.characteristics();
            } catch (InternalException e) {
                return InternalException.unwrapAndThrow(e, exceptionType);
            }
        }

        @Override
        public Comparator<? super T> getComparator() {
            return spliterator.getComparator();
        }

    }

    /**
     * An iterator implementation backed by a {@link IStreamSource}.
     * @param <T> the type of the iterated elements.
     * @param <E> the kind of checked exceptions which may occur while iterating.
     */
    private static final class StreamSourceIterator<T, E extends Exception> implements IIteratorWithException<T, E> {

        private final IStreamSource<T, E> streamSource;

        @Nullable
        private T nextElement = null;

        /**
         * hasNextElement is valid only while nextElementFetched is true. A null nextElement with
         * hasNextElement true means the source produced a null element.
         */
        private boolean hasNextElement = false;
        private boolean nextElementFetched = false;
        private boolean closed = false;

        private StreamSourceIterator(IStreamSource<T, E> streamSource) {
            this.streamSource = streamSource;
        }

        @Override
        public boolean hasNext() throws E {
            // Using the iterator after close is rejected, because the source has already been
            // released.
            if (closed) {
                throw new IllegalStateException("Iterator has been closed");
            }
            if (!nextElementFetched) {
                fetchNext();
            }
            return hasNextElement;
        }

        @Override
        @Nullable
        public T next() throws E {
            if (closed) {
                // This throws NoSuchElementException, unlike hasNext, which throws
                // IllegalStateException for a closed iterator.
                throw new NoSuchElementException("Iterator has been closed");
            }
            if (!nextElementFetched) {
                fetchNext();
            }
            // Past the end, fetchNext leaves nextElement null, so next returns null rather than
            // throwing. Callers must therefore use hasNext to tell the end apart from a null
            // element.
            @Nullable
            T element = nextElement;
            nextElement = null;
            // Clearing the flag makes the following hasNext or next call fetch a new element. As a
            // result, repeated hasNext calls consume only one element.
            nextElementFetched = false;
            return element;
        }

        @Override
        public void close() throws E {
            // The closed flag makes close idempotent, so the source is closed at most once. It is
            // set before closing, so a failing close is not retried.
            if (!closed) {
                closed = true;
                streamSource.close();
            }
        }

        private void fetchNext() throws E {
            // The AtomicReference serves as a mutable holder that the lambda can write to.
            // tryAdvance calls the action at most once, so only one element is ever stored.
            AtomicReference<T> ref = new AtomicReference<>();
            hasNextElement = streamSource.tryAdvance(ref::set);
            nextElement = hasNextElement ? ref.get() : null;

            nextElementFetched = true;
        }

    }

    /**
     * A spliterator bridge from a {@link IStreamSource} to {@link Stream}.
     */
    private record StreamSourceSpliterator<R, E extends Exception>(
            IStreamSource<R, E> source
    ) implements Spliterator<R> {

        @Override
        public boolean tryAdvance(Consumer<? super R> action) {
            try {
                return source.tryAdvance(action);
            } catch (Exception ex) {
                return InternalException.wrap(ex);
            }
        }

        @Override
        @Nullable
        public Spliterator<R> trySplit() {
            // Returning null means the source is never split. This is consistent with the
            // sequential stream that asStream creates.
            return null;
        }

        @Override
        public long estimateSize() {
            try {
                return source.estimateSize();
            } catch (Exception ex) {
                return InternalException.wrap(ex);
            }
        }

        @Override
        public int characteristics() {
            try {
                return source.characteristics();
            } catch (Exception ex) {
                return InternalException.wrap(ex);
            }
        }

        @Override
        public long getExactSizeIfKnown() {
            try {
                return source.getExactSizeIfKnown();
            } catch (Exception ex) {
                return InternalException.wrap(ex);
            }
        }

        @Override
        @Nullable
        public Comparator<? super R> getComparator() {
            // This is passed through unwrapped because IStreamSource.getComparator is called
            // without a catch block here, as in SpliteratorBasedStreamSource.
            return source.getComparator();
        }

    }

    /**
     * Support class to invalidate the {@link DelegatingStreamWithException}
     * after it is used this helps prevent errors like this:
     * <pre>
     *  IStreamWithException&lt;String, RuntimeException&gt; stream = ...;
     *  var restrictedStream = stream.filter(e -> false);
     *  // Expected to not be empty, but since both share the same delegate
     *  // ( e.g. NIO streams), the underlying stream and thus "stream" is traversed
     *  //by "restrictedStream.findAny()
     *  stream.findAny();
     * </pre>
     */
    private static final class InvalidationSupport {
        /**
         * getAndSet is atomic, so when two threads race to invalidate the same instance, exactly
         * one of them succeeds and the other throws.
         */
        private final AtomicBoolean invalidated = new AtomicBoolean();

        /**
         * Invalidates this instance.
         * @throws IllegalStateException if this instance was already invalidated before
         */
        private void invalidate() {
            // The first call sets the flag, and any second call finds it already set and throws.
            // This is what makes each instance usable exactly once.
            if (this.invalidated.getAndSet(true)) {
                throw new IllegalStateException("Already invalidated");
            }
        }
    }
    
    /**
     * Utility functions to convert functional interfaces throwing checked Exceptions into plain ones, which pass
     * the checked Exceptions on wrapped in an {@link InternalException}.
     */
    private static final class Unchecked {
        
        private Unchecked() {
            // Throwing here blocks instantiation even through reflection. The class only hosts
            // static adapters.
            throw new AssertionError("Utility class");
        }
        
        private static <T, E extends Exception> Predicate<T> predicate(
                PredicateWithException<? super T, ? extends E> predicateWithException) {
            // Like every adapter in this class, this catches all Exceptions, runtime ones
            // included, and rethrows them inside InternalException. Errors are not caught and pass
            // through unchanged.
            return e -> {
                try {
                    return predicateWithException.test(e);
                } catch (Exception ex) {
                    return InternalException.wrap(ex);
                }
            };
        }

        private static <T, R, E extends Exception> Function<T, R> function(
                FunctionWithException<? super T, ? extends R, ? extends E> functionWithException) {
            return e -> {
                try {
                    return functionWithException.apply(e);
                } catch (Exception ex) {
                    return InternalException.wrap(ex);
                }
            };
        }

        private static <T1, T2, R, E extends Exception> BiFunction<T1, T2, R> biFunction(
                BiFunctionWithException<? super T1, ? super T2, ? extends R, ? extends E> biFunctionWithException) {
            return (e1, e2) -> {
                try {
                    return biFunctionWithException.apply(e1, e2);
                } catch (Exception ex) {
                    return InternalException.wrap(ex);
                }
            };
        }

        private static <T, E extends Exception> Consumer<T> consumer(
                ConsumerWithException<? super T, ? extends E> consumerWithException) {
            return e -> {
                try {
                    consumerWithException.accept(e);
                } catch (Exception ex) {
                    // wrap always throws, so no return is needed even though the consumer is void.
                    InternalException.wrap(ex);
                }
            };
        }

        private static <E extends Exception> Runnable runnable(RunnableWithException<? extends E> runnableWithException) {
            return () -> {
                try {
                    runnableWithException.run();
                } catch (Exception ex) {
                    InternalException.wrap(ex);
                }
            };
        }

        private static <T1, T2, E extends Exception> BiConsumer<T1, T2> biConsumer(
                BiConsumerWithException<? super T1, ? super T2, ? extends E> biConsumerWithException) {
            return (e1, e2) -> {
                try {
                    biConsumerWithException.accept(e1, e2);
                } catch (Exception ex) {
                    InternalException.wrap(ex);
                }
            };
        }

        private static <R, E extends Exception> Supplier<R> supplier(
                SupplierWithException<R, ? extends E> supplierWithException) {
            return () -> {
                try {
                    return supplierWithException.get();
                } catch (Exception ex) {
                    return InternalException.wrap(ex);
                }
            };
        }

        @SuppressWarnings("unchecked")
        private static <T, A, R, E extends Exception> Collector<? super T, A, R> collector(
                ICollectorWithException<? super T, A, R, ? extends E> collectorWithException) {

            // A DelegatingCollectorWithException already holds a plain Collector, so that
            // Collector is handed to the stream directly instead of being wrapped again.
            if (collectorWithException instanceof DelegatingCollectorWithException<? super T, A, R, ? extends E> delegating) {
                return delegating.getDelegate();
            }

            return new Collector<T, A, R>() {

                @Override
                public Supplier<A> supplier() {
                    // Even obtaining the supplier function can throw, so the getter call is itself
                    // wrapped and invoked immediately. The function it returns is then wrapped a
                    // second time. The cast narrows the wildcard so the generic adapter accepts
                    // it.
                    return Unchecked.supplier((SupplierWithException<A, ? extends E>) Unchecked.supplier(collectorWithException::supplier).get());
                }

                @Override
                public BiConsumer<A, T> accumulator() {
                    return Unchecked.biConsumer((BiConsumerWithException<A, T, ? extends E>) Unchecked.supplier(
                            collectorWithException::accumulator).get());
                }

                @Override
                public BinaryOperator<A> combiner() {
                    // The combiner getter is wrapped the same way. The resulting BiFunction is
                    // then adapted to a BinaryOperator through ::apply.
                    return Unchecked.biFunction(Unchecked.supplier(collectorWithException::combiner).get())::apply;
                }

                @Override
                public Function<A, R> finisher() {
                    return Unchecked.function(Unchecked.supplier(collectorWithException::finisher).get());
                }

                @Override
                public Set<Collector.Characteristics> characteristics() {
                    // Characteristics such as IDENTITY_FINISH or CONCURRENT are passed on
                    // unchanged, so the stream optimizes exactly as the collector declared.
                    return collectorWithException.characteristics();
                }

            };
        }

        private static <T, A, R, E extends Exception> Gatherer<T, A, R> gatherer(
                IGathererWithException<T, A, R, E> gathererWithException) {
            // A DelegatingGathererWithException already wraps a plain Gatherer, which is used as
            // it is.
            if (gathererWithException instanceof DelegatingGathererWithException<T, A, R, E> delegating) {
                return delegating.getDelegate();
            }

            return new UncheckedGatherer<>(gathererWithException);
        }

        private static <A, T, R, E extends Exception> Gatherer.Integrator<A, T, R> integrator(
                IGathererWithException.IntegratorWithException<A, T, R, E> integratorWithException) {
            // A DelegatingIntegratorWithException is unwrapped the same way as in gatherer, so no
            // extra wrapping is added.
            if (integratorWithException instanceof DelegatingIntegratorWithException<A, T, R, E> delegating) {
                return delegating.getDelegate();
            }

            // A Greedy integrator is kept greedy through ofGreedy. Otherwise the stream would
            // treat it as possibly short-circuiting and lose the greedy optimization.
            if (integratorWithException instanceof IGathererWithException.IntegratorWithException.Greedy<A, T, R, E> greedy) {
                return Gatherer.Integrator.ofGreedy((state, element, downstream) -> {
                    try {
                        return greedy.integrate(state, element, downstream);
                    } catch (Exception e) {
                        return InternalException.wrap(e);
                    }
                });
            }

            return Gatherer.Integrator.of((state, element, downstream) -> {
                try {
                    return integratorWithException.integrate(state, element, downstream);
                } catch (Exception e) {
                    return InternalException.wrap(e);
                }
            });
        }

        /**
         * Adapts each part of a gatherer lazily. Every accessor fetches the checked function when
         * the stream asks for it and wraps it, and the default sentinels are mapped to the JDK's
         * own ones.
         */
        private static final class UncheckedGatherer<T, A, R, E extends Exception> implements Gatherer<T, A, R> {

            private final IGathererWithException<T, A, R, E> gathererWithException;

            public UncheckedGatherer(IGathererWithException<T, A, R, E> gathererWithException) {
                this.gathererWithException = gathererWithException;
            }

            @SuppressWarnings("unchecked")
            @Override
            public Supplier<A> initializer() {
                SupplierWithException<A, E> initializer = Unchecked.supplier(gathererWithException::initializer)
                        .get();

                // The comparison is by identity. When the gatherer reports the same instance as
                // IGathererWithException.defaultInitializer(), the JDK sentinel is returned
                // instead, so the stream can still recognize a stateless gatherer.
                if (initializer == (SupplierWithException<A, E>) IGathererWithException.defaultInitializer()) {
                    return Gatherer.defaultInitializer();
                }

                return Unchecked.supplier(initializer);
            }

            @SuppressWarnings("unchecked")
            @Override
            public BinaryOperator<A> combiner() {
                BiFunctionWithException<A, A, A, E> combiner = Unchecked.supplier(gathererWithException::combiner)
                        .get();

                // Mapping the default to Gatherer.defaultCombiner() matters because the JDK uses
                // that sentinel to tell that the gatherer cannot be evaluated in parallel.
                if (combiner == (BiFunctionWithException<A, A, A, E>) IGathererWithException.defaultCombiner()) {
                    return Gatherer.defaultCombiner();
                }

                return Unchecked.biFunction(combiner)::apply;
            }

            @SuppressWarnings("unchecked")
            @Override
            public BiConsumer<A, Gatherer.Downstream<? super R>> finisher() {
                BiConsumerWithException<A, Gatherer.Downstream<? super R>, E> finisher = Unchecked.supplier(
                                gathererWithException::finisher)
                        .get();

                // This comparison needs no cast because defaultFinisher is invoked with explicit
                // type arguments. When it matches, the JDK's no-op finisher is returned.
                if (finisher == IGathererWithException.<A, R, E> defaultFinisher()) {
                    return Gatherer.defaultFinisher();
                }

                return Unchecked.biConsumer(finisher);
            }

            @Override
            public Gatherer.Integrator<A, T, R> integrator() {
                // The integrator getter is wrapped like the others, and Unchecked.integrator then
                // keeps the delegating and greedy cases intact.
                return Unchecked.integrator(Unchecked.supplier(gathererWithException::integrator).get());
            }

        }

    }

}
