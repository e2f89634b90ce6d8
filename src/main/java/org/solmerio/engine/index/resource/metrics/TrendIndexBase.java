package org.solmerio.engine.index.resource.metrics;

import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Base class of indexes that keep a value per key whose history over the commits forms a trend (stores with
 * {@link org.solmerio.engine.persistence.index.schema.EStorageOption#COMMIT_ISOLATED}). Subclasses define how values
 * are stored.
 */
public abstract class TrendIndexBase<T> extends ValueIndexBase<T> {

	/** Constructor. */
	protected TrendIndexBase(IStore store) {
		super(store);
	}

	/** The value of a trend at one point in time; ordered by time. */
	public record TrendEntry<T>(long timestamp, T value) implements Comparable<TrendEntry<T>> {

		@Override
		public int compareTo(TrendEntry<T> other) {
			return Long.compare(timestamp, other.timestamp);
		}
	}
}
