package org.solmerio.engine.index.resource;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.TokenElementLineInfo;
import org.solmerio.lib.commons.collections.PairList;

/** Index of line information computed from token elements. */
@Index(name = "token-element-line-info", options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class TokenElementLineInfoIndex implements IProjectIndex {

	/** Delegate object for the index handling */
	private final SerializationBasedValueIndex<TokenElementLineInfo> delegate;

	/**
	 * Constructor
	 * 
	 * @param store
	 *            the store in which the index is written.
	 */
	public TokenElementLineInfoIndex(IStore store) {
		// Values are serialized into the given store. The compressed and branched options come
		// from the class annotation.
		delegate = new SerializationBasedValueIndex<>(store);
	}


	/**
	 * Update all resources from the list of TokenElements.
	 */
	public void setFromTokenElements(PairList<String, TokenElementInfo> values) throws StorageException {
		// Each line info is built eagerly before anything is written. The first element of each
		// pair becomes the key.
		delegate.setValues(values.mapSecond(TokenElementLineInfoBuilder::build));
	}

	/**
	 * Set the {@link TokenElementLineInfo} for a single {@link TokenElementInfo}.
	 */
	public void setFromTokenElement(TokenElementInfo tokenElementInfo) throws StorageException {
		TokenElementLineInfo tokenElementLineInfo = TokenElementLineInfoBuilder.build(tokenElementInfo);
		// The key is the uniform path as a string, which is the same key that getLineInfo and
		// removeLineInfos take.
		delegate.setValue(tokenElementInfo.getUniformPath().toString(), tokenElementLineInfo);
	}

	/**
	 * Remove all given token elements.
	 * 
	 * @param uniformPaths
	 *            the uniform path of the token elements.
	 */
	public void removeLineInfos(Collection<String> uniformPaths) throws StorageException {
		delegate.removeValues(uniformPaths);
	}

	/**
	 * Get the {@link TokenElementLineInfo} by uniform path, or null if there is no information.
	 */
	public @Nullable TokenElementLineInfo getLineInfo(String uniformPath) throws StorageException {
		return delegate.getValue(uniformPath);
	}

	/**
	 * Get the {@link TokenElementLineInfo} for a list of uniform paths
	 */
	public List<TokenElementLineInfo> getLineInfos(List<String> uniformPaths, boolean forceExistence)
			throws StorageException {
		// forceExistence is passed straight to the delegate. This index adds no handling of absent
		// keys.
		return delegate.getValues(uniformPaths, forceExistence);
	}

	/**
	 * Get the {@link TokenElementLineInfo} for a list of uniform paths
	 */
	public List<TokenElementLineInfo> getLineInfos(List<String> uniformPaths) throws StorageException {
		return delegate.getValues(uniformPaths);
	}

	/** Returns the TokenElementLineInfos for the given paths. */
	public Map<String, TokenElementLineInfo> getLineInfosByPaths(Collection<String> uniformPaths)
			throws StorageException {
		// Returns a map keyed by the given paths instead of a list in request order.
		return delegate.getValuesByKeys(uniformPaths);
	}
}
