package com.melnevo.index.testgap.javascript;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** The commit of each JavaScript program version, by version name, as set by the upload of its source maps. */
@Index(name = JavaScriptSourceMapVersionIndex.INDEX_NAME, options = EStorageOption.NO_ROLLBACK)
public class JavaScriptSourceMapVersionIndex extends SerializationBasedValueIndex<CommitDescriptor>
		implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "js-source-map-versions";

	/** Constructor. */
	public JavaScriptSourceMapVersionIndex(IStore store) {
		super(store);
	}
}
