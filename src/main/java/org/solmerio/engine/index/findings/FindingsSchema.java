package org.solmerio.engine.index.findings;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.index.configuration.model.FindingDescriptor;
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

	/** Returns whether findings of the type are to be stored. */
	public boolean containsFindingType(String findingTypeId) {
		return descriptorsByTypeId.containsKey(findingTypeId);
	}
}
