package org.solmerio.engine.index.tests;

import org.solmerio.engine.persistence.store.IStore;

/**
 * The execution histories of the test cases, under the name the services and the configuration use. It is the
 * {@link TestExecutionHistoryIndex} and shares its store.
 */
public class TestHistoryIndex extends TestExecutionHistoryIndex {

	/** Initialises the index with the specified store. This constructor is must be present for an index. */
	public TestHistoryIndex(IStore store) {
		super(store);
	}
}
