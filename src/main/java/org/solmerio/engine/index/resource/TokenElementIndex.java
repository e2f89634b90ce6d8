package org.solmerio.engine.index.resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueProjectIndexWithDynamicNameBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Index of the scanned, preprocessed and parsed source files ({@link TokenElementInfo}s) by uniform path. The project
 * keeps its code under the name "content"; further instances (e.g. for process artifacts) use other names.
 */
@Index(name = "(dynamic)", options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED }, valueClasses = TokenElementInfo.class)
public class TokenElementIndex extends SerializationBasedValueProjectIndexWithDynamicNameBase<TokenElementInfo> {

	/** Constructor. */
	public TokenElementIndex(IStore store) {
		super(store);
	}

	/** Returns the element with the uniform path or <code>null</code>. */
	public @Nullable TokenElementInfo getValue(UniformPath uniformPath) throws StorageException {
		return getValue(uniformPath.toString());
	}

	/** Returns the elements with the uniform paths, index for index (<code>null</code> for missing ones). */
	public List<@Nullable TokenElementInfo> getValuesForUniformPaths(List<UniformPath> uniformPaths)
			throws StorageException {
		List<String> keys = new ArrayList<>(uniformPaths.size());
		for (UniformPath uniformPath : uniformPaths) {
			keys.add(uniformPath.toString());
		}
		return getValues(keys);
	}

	/** Returns the uniform paths of all elements that start with the prefix. */
	public List<String> getKeysStartingWith(String prefix) throws StorageException {
		List<String> keys = new ArrayList<>();
		store.scanKeys(prefix, (key, value) -> {
			synchronized (keys) {
				keys.add(StringUtils.bytesToString(key));
			}
		});
		Collections.sort(keys);
		return keys;
	}

	/** Returns those of the given uniform paths that have an element in this index. */
	public Set<String> getContainedKeys(List<String> uniformPaths) throws StorageException {
		Set<String> requested = new HashSet<>(uniformPaths);
		List<byte[]> prefixes = new ArrayList<>(requested.size());
		for (String uniformPath : requested) {
			prefixes.add(StringUtils.stringToBytes(uniformPath));
		}
		Set<String> contained = new HashSet<>();
		store.scanKeys(prefixes, (key, value) -> {
			String stringKey = StringUtils.bytesToString(key);
			if (requested.contains(stringKey)) {
				synchronized (contained) {
					contained.add(stringKey);
				}
			}
		});
		return contained;
	}
}
