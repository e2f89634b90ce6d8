package org.solmerio.engine.persistence.store.tsdb.block.write;

import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * A set where addresses can belong to generations and removed when whole
 * generations are released.
 */
public class GenerationalLinkedAddressSet {

	/**
	 * List of generations, starting with the oldest.
	 * 
	 * NOTE : it can happen that a new and empty generation is added to the end
	 * of this deque. This has to be handled correctly!
	 */
	private final Deque<Generation> generations = new LinkedList<>();

	/** Appends a new generation. */
	public void appendNewGeneration() {
		// The new generation may stay empty; the iterator drops empty generations only once they
		// reach the front.
		generations.add(new Generation());
	}

	/** Adds a new address to the last generation. */
	public void add(long address) {
		if (generations.isEmpty()) {
			generations.add(new Generation());
		}
		// Goes to the newest generation only. An address already in an older generation stays
		// there too, and a repeat within one generation is ignored.
		generations.getLast().addresses.add(address);
	}

	/** Removes the given address from all generations it is present in. */
	public void remove(long address) {
		// Emptied generations stay in place and their removal actions do not run here; only the
		// iterator drops generations.
		for (Generation generation : generations) {
			generation.addresses.remove(address);
		}
	}

	/** Returns the number of addresses currently present in this data structure. */
	public int size() {
		// An address present in several generations is counted once per generation.
		return generations.stream().mapToInt(generation -> generation.addresses.size()).sum();
	}

	/** Returns the number of generations currently present in this data structure. */
	public int getGenerationCount() {
		return generations.size();
	}

	/** Returns whether there are no generations present. */
	public boolean isEmpty() {
		// True only without generations; a set holding just empty generations is not empty.
		return generations.isEmpty();
	}

	/**
	 * Returns an iterator over all addresses. The iterator removes empty
	 * generations over its lifetime.
	 */
	public Iterator<Long> iterator() {
		return new MultiGenerationIterator();
	}

	/**
	 * Adds the given action to the last generation. The given action is invoked
	 * once this generation is removed.
	 * 
	 * <p>
	 * If there is no generation, the action is performed immediately!
	 */
	public void addRemovalActionToLastGeneration(Runnable runnable) {
		if (generations.isEmpty()) {
			runnable.run();
		} else {
			generations.getLast().removalActions.add(runnable);
		}
	}

	/** A generation, containing an ordered set of addresses. */
	private static class Generation {

		/** The addresses. */
		private final LinkedHashSet<Long> addresses = new LinkedHashSet<>();

		/**
		 * Actions that should get invoked when this generation is removed.
		 */
		private final List<Runnable> removalActions = new ArrayList<>();

		/** Returns true iff the generation contains no entries. */
		public boolean isEmpty() {
			return addresses.isEmpty();
		}

	}

	/**
	 * Walks generations oldest first. Other changes to this set while it is in use can make the
	 * underlying fail-fast iterators throw ConcurrentModificationException.
	 */
	private class MultiGenerationIterator implements Iterator<Long> {

		/** The underlying generation iterator. */
		private final Iterator<Generation> generationIterator = generations.iterator();

		/** The current generation. */
		private Generation currentGeneration;

		/**
		 * Flag which is true iff we are currently at the front of the queue
		 * (i.e. at the oldest remaining generation).
		 */
		private boolean atFront = true;

		/**
		 * The address iterator of the current generation.
		 */
		private Iterator<Long> addressIterator;

		@Override
		public boolean hasNext() {
			// May advance to later generations and drop empty front generations, running their
			// removal actions.
			return ensureAddressIterator() && addressIterator.hasNext();
		}

		@Override
		public Long next() {
			ensureAddressIterator();
			return addressIterator.next();
		}

		@Override
		public void remove() {
			// Must follow next(). If this empties the oldest remaining generation, that generation
			// is dropped and its actions run.
			addressIterator.remove();
			removeCurrentGenerationIfAtFront();
		}

		/** Removes the current generation if it is at the front and empty. */
		private void removeCurrentGenerationIfAtFront() {
			// Only the front one is dropped, so removal actions run oldest generation first and
			// never while an older generation still holds addresses.
			if (currentGeneration.isEmpty() && atFront) {
				generationIterator.remove();
				for (Runnable action : currentGeneration.removalActions) {
					action.run();
				}
				// Null marks that the generation visited next becomes the new front.
				currentGeneration = null;
			}
		}

		/**
		 * Moves on to the next non-removed generation if the current address
		 * iterator is exhausted. Returns whether an address iterator is available.
		 */
		private boolean ensureAddressIterator() {
			if (addressIterator != null && addressIterator.hasNext()) {
				return true;
			}
			while (generationIterator.hasNext()) {
				// True only when nothing was visited yet or the previous generation was dropped,
				// so the one reached now is the oldest remaining.
				atFront = currentGeneration == null;
				currentGeneration = generationIterator.next();
				removeCurrentGenerationIfAtFront();
				if (currentGeneration != null && !currentGeneration.isEmpty()) {
					addressIterator = currentGeneration.addresses.iterator();
					return true;
				}
			}
			return false;
		}
	}

}
