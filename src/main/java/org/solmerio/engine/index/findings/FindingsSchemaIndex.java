package org.solmerio.engine.index.findings;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Index of the {@link FindingTypeDescription}s of a project by finding type ID. It also holds the project's
 * {@link FindingsSchema} under a hidden key.
 */
@Index(name = FindingsSchemaIndex.INDEX_NAME, options = EStorageOption.NO_ROLLBACK, valueClasses = { FindingTypeDescription.class, FindingsSchema.class })
public class FindingsSchemaIndex extends SerializationBasedValueIndex<FindingTypeDescription> implements IProjectIndex {

	/** Name of this index */
	public static final String INDEX_NAME = "findings-schema";

	/** The hidden key of the findings schema; no finding type ID starts with a NUL character. */
	private static final String SCHEMA_KEY = "\u0000findings-schema";

	/** Constructor. */
	public FindingsSchemaIndex(IStore store) {
		super(store);
	}

	@Override
	protected boolean isHiddenKey(String key) {
		return SCHEMA_KEY.equals(key);
	}

	/** Returns the findings schema; an empty one if none is stored. */
	public FindingsSchema getFindingsSchema() throws StorageException {
		byte[] value = store.getWithString(SCHEMA_KEY);
		if (value == null) {
			return new FindingsSchema();
		}
		return StorageUtils.deserialize(value);
	}

	/** Stores the findings schema. */
	public void setFindingsSchema(FindingsSchema findingsSchema) throws StorageException {
		store.putWithString(SCHEMA_KEY, StorageUtils.serialize(findingsSchema));
	}

	/** Stores the descriptions by finding type ID. */
	public void setFindingTypeDescriptions(PairList<String, FindingTypeDescription> descriptions)
			throws StorageException {
		setValues(descriptions);
	}
}
