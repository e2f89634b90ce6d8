package com.melnevo.index.simulink.tracing;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Index of the test coverage of Simulink models derived from their generated code, by uniform path of the model. */
@Index(name = DerivedTestCoverageIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED }, valueClasses = DerivedTestCoverageInfo.class)
public class DerivedTestCoverageIndex extends SerializationBasedValueIndex<DerivedTestCoverageInfo>
		implements IProjectIndex {

	/** Name of this index */
	public static final String INDEX_NAME = "simulink-derived-test-coverage";

	/** Constructor. */
	public DerivedTestCoverageIndex(IStore store) {
		super(store);
	}
}
