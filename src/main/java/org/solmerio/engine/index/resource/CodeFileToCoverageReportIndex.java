package org.solmerio.engine.index.resource;

import java.util.ArrayList;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Index of the uniform paths of the coverage reports that cover a code file, by uniform path of the code file. */
@Index(name = CodeFileToCoverageReportIndex.INDEX_NAME, options = { EStorageOption.BRANCHED },
		valueClasses = ArrayList.class)
public class CodeFileToCoverageReportIndex extends SerializationBasedValueIndex<ArrayList<String>>
		implements IProjectIndex {

	/** Name of this index */
	public static final String INDEX_NAME = "code-file-to-coverage-report";

	/** Constructor. */
	public CodeFileToCoverageReportIndex(IStore store) {
		super(store);
	}
}
