package org.solmerio.engine.core.stream;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Queue;
import java.util.function.Consumer;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.error.ExceptionUtils;

/**
 * An {@link IStreamSource} that successively delegates elements from
 * a collection of {@link IStreamSource}.
 *
 * @param <T> type of the elements.
 * @param <E> type of the exception thrown by the sources.
 */
final class ConcatenatedStreamSource<T, E extends Exception> implements IStreamSource<T, E> {

	/** The remaining sources. */
	private final Queue<IStreamSource<T, E>> sources;
	/** The type of the exception thrown by the sources. */
	private final Class<E> exceptionType;

	public ConcatenatedStreamSource(Collection<IStreamSource<T, E>> sources, Class<E> exceptionType) {
		CCSMAssert.isNotNull(sources, () -> "Expected \"sources\" to be not null");
		CCSMAssert.isNotNull(exceptionType, () -> "Expected \"exceptionType\" to be not null");
		sources.forEach(source -> CCSMAssert.isNotNull(source,
				() -> "Expected \"sources\" to not contain null values"));
		// Copies into a LinkedList so draining the queue never changes the caller's collection.
		// Sources are consumed in that collection's iteration order.
		this.sources = new LinkedList<>(sources);
		this.exceptionType = exceptionType;
	}

	@Override
	public boolean tryAdvance(Consumer<? super T> action) throws E {
		while (!sources.isEmpty()) {
			if (sources.element().tryAdvance(action)) {
				return true;
			} else {
				// An exhausted source is closed and dropped right away, so a later close() only
				// reaches sources that were never drained. The loop then moves on to the next
				// source.
				sources.remove().close();
			}
		}
		return false;
	}

	@Override
	public void close() throws E {
		Throwable thrown = null;
		// Every remaining source is closed even if an earlier close fails. The first failure is
		// kept and later ones are attached to it as suppressed.
		while (!sources.isEmpty()) {
			try {
				sources.remove().close();
			} catch (Throwable e) {
				if (thrown == null) {
					thrown = e;
				} else {
					thrown.addSuppressed(e);
				}
			}
		}
		if (thrown != null) {
			rethrow(thrown);
		}
	}

	/**
	 * Rethrows the given throwable if it is an instance of one of the permissible exceptions
	 * or error classes. If the given throwable is a {@link Error} or {@link RuntimeException}
	 * or an instance of {@link IStreamSource#exceptionType()}, it will be "rethrown".
	 * Otherwise the exception will instead be replaced by a {@link ClassCastException}, with the 
	 * original throwable set as a suppressed Throwable.
	 */
	private void rethrow(Throwable throwable) throws E {
		if (throwable instanceof Error error) {
			throw error;
		}
		if (throwable instanceof RuntimeException runtimeException) {
			throw runtimeException;
		}
		if (exceptionType().isInstance(throwable)) {
			throw exceptionType().cast(throwable);
		}

		throw ExceptionUtils.withSuppressed(
				new ClassCastException("Checked Exception of type %s is different from the excepted Exception type %s"
						.formatted(throwable.getClass(), exceptionType())),
				throwable);
	}

	@Override
	public Class<E> exceptionType() {
		return exceptionType;
	}

}
