package org.solmerio.engine.index.resource;

import eu.galriro.check.framework.preprocessor.c.PreprocessorTokenReplacement;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Index, which contains mappings from uniform path to preprocessor replacements,
 * which have been performed so that this code is present in the token element.
 */
@Index(name = PreprocessorExpansionsIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class PreprocessorExpansionsIndex implements IProjectIndex {
	/** Name of this index */
	public static final String INDEX_NAME = "preprocessor-expansions";

	/** Index which stores the serialized expansions. */
	private final SerializationBasedValueIndex<ArrayList<PreprocessorTokenReplacement>> delegateIndex;

	/** Constructor which links this index to the underlying storage. */
	public PreprocessorExpansionsIndex(IStore store) {
		// The COMPRESSED and BRANCHED options from the annotation apply to the store handed in
		// here.
		this.delegateIndex = new SerializationBasedValueIndex<>(store);
	}

	/**
	 * Sets the list of expansions applied to the given uniform path.
	 */
	public void setExpansionsForUniformPath(String uniformPath,
			ArrayList<PreprocessorTokenReplacement> preprocessorTokenReplacements) throws StorageException {
		// The concrete ArrayList type is what the serialization-based index stores. Any earlier
		// value for the path is replaced.
		delegateIndex.setValue(uniformPath, preprocessorTokenReplacements);
	}

	/**
	 * Returns a list of expansions applied to the token stream for the given
	 * uniform path, or an empty list if none could be found.
	 * 
	 * @return all stored expansions, or an empty list if none could be found
	 */
	public List<PreprocessorTokenReplacement> getExpansionsForUniformPath(UniformPath uniformPath) throws StorageException {
		// Both overloads key on the same string form, so entries written with a string path are
		// found here.
		return getExpansionsForUniformPath(uniformPath.toString());
	}

	/** @see #getExpansionsForUniformPath(UniformPath) */
	public List<PreprocessorTokenReplacement> getExpansionsForUniformPath(String uniformPath) throws StorageException {
		// A missing entry becomes an empty list, so callers never get null.
		return CollectionUtils.emptyIfNull(delegateIndex.getValue(uniformPath));
	}
}
