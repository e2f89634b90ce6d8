package org.solmerio.engine.index.tests;

import java.util.Set;

import org.solmerio.engine.persistence.index.keyed.IKeyedObjectDescriber;

/**
 * Describes {@link TestHistoryEntry}s for queries: the key is the uniform path of the test; the result is given
 * by its readable name, as the query suggestions list it.
 */
public class TestDescriber implements IKeyedObjectDescriber<TestHistoryEntry> {

	/** The field holding the uniform path. */
	private static final String UNIFORM_PATH = "uniformPath";

	/** The field holding the partition. */
	private static final String PARTITION = "partition";

	/** The field holding the result. */
	private static final String RESULT = "result";

	/** The field holding the duration. */
	private static final String DURATION = "duration";

	/** The field holding the time of the execution. */
	private static final String TIMESTAMP = "timestamp";

	/** {@inheritDoc} */
	@Override
	public String getKey(TestHistoryEntry entry) {
		return entry.getUniformPath();
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> getFieldNames() {
		return Set.of(UNIFORM_PATH, PARTITION, RESULT, DURATION, TIMESTAMP);
	}

	/** {@inheritDoc} */
	@Override
	public Object getFieldValue(TestHistoryEntry entry, String fieldName) {
		return switch (fieldName) {
		case UNIFORM_PATH -> entry.getUniformPath();
		case PARTITION -> entry.getPartition();
		case RESULT -> entry.getResult() == null ? null : entry.getResult().getReadableName();
		case DURATION -> entry.getDurationMillis();
		case TIMESTAMP -> entry.getTimestamp();
		default -> null;
		};
	}
}
