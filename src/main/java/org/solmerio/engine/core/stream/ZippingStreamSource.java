package org.solmerio.engine.core.stream;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.solmerio.lib.commons.collections.Pair;

/**
 * An {@link IStreamSource} of the pairs of the elements of two sources taken in step. It ends as
 * soon as one of them ends.
 */
final class ZippingStreamSource<T, U, E extends Exception> implements IStreamSource<Pair<T, U>, E> {

	private final IStreamSource<T, E> first;

	private final IStreamSource<U, E> second;

	ZippingStreamSource(IStreamSource<T, E> first, IStreamSource<U, E> second) {
		this.first = first;
		this.second = second;
	}

	@Override
	public boolean tryAdvance(Consumer<? super Pair<T, U>> action) throws E {
		AtomicReference<T> firstElement = new AtomicReference<>();
		AtomicReference<U> secondElement = new AtomicReference<>();
		if (!first.tryAdvance(firstElement::set) || !second.tryAdvance(secondElement::set)) {
			return false;
		}
		action.accept(new Pair<>(firstElement.get(), secondElement.get()));
		return true;
	}

	@Override
	public Class<E> exceptionType() {
		return first.exceptionType();
	}

	/** Closes both sources; the second one is closed even if closing the first one fails. */
	@Override
	public void close() throws E {
		try {
			first.close();
		} finally {
			second.close();
		}
	}
}
