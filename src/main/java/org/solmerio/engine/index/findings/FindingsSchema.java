package org.solmerio.engine.index.findings;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The finding types that are enabled in a project, each with the descriptor of the finding it stems from. Findings of
 * other types are not stored.
 */
@IndexValueClass
public class FindingsSchema implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The descriptors by finding type ID. */
	private final Map<String, FindingDescriptor> descriptorsByTypeId = new HashMap<>();

	/** Adds the finding type with the descriptor of its finding. */
	public void addMapping(String findingTypeId, FindingDescriptor findingDescriptor) {
		descriptorsByTypeId.put(findingTypeId, findingDescriptor);
	}

	/**
	 * Returns the quality indicator and analysis group the finding type was enabled through in the analysis profile,
	 * or <code>null</code> if the type has none.
	 */
	public @Nullable Pair<String, String> getMappedCategoryAndGroup(String findingTypeId) {
		FindingDescriptor descriptor = descriptorsByTypeId.get(findingTypeId);
		if (descriptor == null || !descriptor.hasMappedCategoryAndGroup()) {
			return null;
		}
		return new Pair<>(descriptor.getMappedCategory(), descriptor.getMappedGroup());
	}

	/** Returns whether findings of the type are to be stored. */
	public boolean containsFindingType(String findingTypeId) {
		return descriptorsByTypeId.containsKey(findingTypeId);
	}
}
