/*
 * Holds a value that may be absent, as Optional does, but its mapping, fallback and callback
 * operations accept functions declared to throw a checked exception type E, which propagates to
 * the caller since nothing here catches it. Instances come only from the static factories, a null
 * inner marks the empty case, and wrap and unwrap convert to and from java.util.Optional.
 */
package org.solmerio.engine.core.optional;

import java.util.Objects;
import java.util.Optional;

import org.solmerio.lib.commons.function.ConsumerWithException;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.function.RunnableWithException;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Similar to {@link Optional}, but the functional arguments of its operations may
 * throw checked exceptions, which are passed on to the caller.
 */
@NullMarked
public class OptionalWithException<T> {

    private final @Nullable T inner;

    private OptionalWithException(@Nullable T inner) {
        this.inner = inner;
    }

    public static <T> OptionalWithException<T> of(T inner) {
        // A null argument throws NullPointerException; callers with possibly null values use
        // ofNullable.
        return new OptionalWithException<>(Objects.requireNonNull(inner));
    }

    public static <T> OptionalWithException<T> ofNullable(@Nullable T inner) {
        if (inner == null) {
            return empty();
        }
        return of(inner);
    }

    public static <T> OptionalWithException<T> empty() {
        return new OptionalWithException<>(null);
    }

    public static <T> OptionalWithException<T> wrap(Optional<T> optional) {
        return new OptionalWithException<>(optional.orElse(null));
    }

    public Optional<T> unwrap() {
        return Optional.ofNullable(inner);
    }

    public boolean isPresent() {
        return inner != null;
    }

    public boolean isEmpty() {
        return inner == null;
    }

    public <E extends Exception, R> OptionalWithException<R> map(FunctionWithException<T, @Nullable R, E> mapper) throws E {
        if (inner == null) {
            return empty();
        }

        // A null result from the mapper gives an empty wrapper rather than an error.
        return ofNullable(mapper.apply(inner));
    }

    public <E extends Exception, R> OptionalWithException<R> flatMap(FunctionWithException<T, OptionalWithException<R>, E> mapper) throws E {
        if (inner == null) {
            return empty();
        }

        // Here the mapper must return a wrapper; a null return throws NullPointerException.
        return Objects.requireNonNull(mapper.apply(inner));
    }

    public <E extends Exception> T orElseGet(SupplierWithException<? extends T, ? extends E> supplier) throws E {
        if (inner != null) {
            return inner;
        }

        // The supplier runs only when empty, so its exception can only arise then.
        return supplier.get();
    }

    public @Nullable T orElse(@Nullable T defaultValue) {
        if (inner != null) {
            return inner;
        }

        return defaultValue;
    }

    public <E extends Exception> void ifPresentOrElse(ConsumerWithException<? super T, E> action, RunnableWithException<E> emptyAction) throws E {
        if (inner != null) {
            action.accept(inner);
        } else {
            emptyAction.run();
        }
    }

    public <E extends Exception> void ifPresent(ConsumerWithException<? super T, E> action) throws E {
        if (inner != null) {
            action.accept(inner);
        }
    }

    public <E extends Exception> OptionalWithException<T> or(SupplierWithException<? extends OptionalWithException<? extends T>, E> supplier) throws E {
        if (inner != null) {
            return this;
        } else {
            // The cast views OptionalWithException<? extends T> as OptionalWithException<T>; inner
            // is final, so the held value stays a subtype of T.
            @SuppressWarnings("unchecked")
            OptionalWithException<T> optionalWithException = (OptionalWithException<T>) supplier.get();
            // A null from the supplier throws NullPointerException instead of being returned.
            return Objects.requireNonNull(optionalWithException);
        }
    }
}
