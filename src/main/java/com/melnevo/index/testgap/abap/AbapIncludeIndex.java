package com.melnevo.index.testgap.abap;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** The includes of each ABAP program or include, by uniform path: the uniform paths it includes directly. */
@Index(name = AbapIncludeIndex.INDEX_NAME, options = { EStorageOption.BRANCHED })
public class AbapIncludeIndex extends SerializationBasedValueIndex<ArrayList<String>> implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "abap-includes";

	/** Constructor. */
	public AbapIncludeIndex(IStore store) {
		super(store);
	}

	/** Returns the paths the path includes directly or through other includes, without itself, nearest first. */
	public Set<String> getOutboundTransitive(String uniformPath) throws StorageException {
		Set<String> result = new LinkedHashSet<>();
		Deque<String> pending = new ArrayDeque<>(List.of(uniformPath));
		while (!pending.isEmpty()) {
			List<String> includes = getValue(pending.poll());
			if (includes == null) {
				continue;
			}
			for (String include : includes) {
				if (!include.equals(uniformPath) && result.add(include)) {
					pending.add(include);
				}
			}
		}
		return result;
	}
}
