package com.melnevo.index.testgap.plsql;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

import eu.galriro.solmerio.engine.testgap.melnevo.SourceLocation;

/**
 * The source location of each PL/SQL unit that the hierarchical profiler (HProf) reports, by its qualified name
 * ({@code PACKAGE.UNIT}).
 */
@Index(name = HProfMethodMappingIndex.INDEX_NAME, options = { EStorageOption.BRANCHED })
public class HProfMethodMappingIndex extends SerializationBasedValueIndex<SourceLocation> implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "hprof-method-mappings";

	/** Constructor. */
	public HProfMethodMappingIndex(IStore store) {
		super(store);
	}
}
