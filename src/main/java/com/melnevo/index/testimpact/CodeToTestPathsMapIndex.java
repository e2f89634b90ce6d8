package com.melnevo.index.testimpact;

import java.util.HashSet;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** The uniform paths of the test implementations in each code file, by the uniform path of the file. */
@Index(name = CodeToTestPathsMapIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class CodeToTestPathsMapIndex extends SerializationBasedValueIndex<HashSet<String>> implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "code-to-test-paths";

	/** Constructor. */
	public CodeToTestPathsMapIndex(IStore store) {
		super(store);
	}

	/** Returns the paths of the test implementations in the file, or <code>null</code> if it has no entry. */
	public HashSet<String> getValue(UniformPath codeFile) throws StorageException {
		return getValue(codeFile.toString());
	}
}
