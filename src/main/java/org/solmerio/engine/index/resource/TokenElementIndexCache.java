package org.solmerio.engine.index.resource;

import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Read-through cache of the {@link TokenElementInfo}s of a {@link TokenElementIndex}. */
public class TokenElementIndexCache extends ValueIndexCacheBase<TokenElementIndex, TokenElementInfo, TokenElementInfo> {

	/** Creates the cache and loads the elements of the given uniform paths in one go. */
	public TokenElementIndexCache(TokenElementIndex tokenElementIndex, List<UniformPath> uniformPathsToPreload)
			throws StorageException {
		super(tokenElementIndex, toStrings(uniformPathsToPreload), tokenElementInfo -> tokenElementInfo);
	}

	/** Converts the uniform paths to the keys of the index. */
	private static List<String> toStrings(List<UniformPath> uniformPaths) {
		List<String> keys = new ArrayList<>(uniformPaths.size());
		for (UniformPath uniformPath : uniformPaths) {
			keys.add(uniformPath.toString());
		}
		return keys;
	}

	/** Returns the element of the uniform path or <code>null</code>. */
	public @Nullable TokenElementInfo getTokenElementInfo(UniformPath uniformPath) throws StorageException {
		return getValue(uniformPath.toString());
	}

	/** Returns the elements of the uniform paths, index for index (<code>null</code> for missing ones). */
	public List<@Nullable TokenElementInfo> getTokenElementInfos(List<UniformPath> uniformPaths)
			throws StorageException {
		return getValues(toStrings(uniformPaths));
	}
}
