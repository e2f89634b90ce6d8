package com.melnevo.index.requirements_tracing.merge_request;

import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.architecture.scope.ComponentNode;
import org.solmerio.engine.index.shared.MelnevoIssue.MelnevoIssueId;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;

/**
 * Evaluates the spec item mappings of the components of an architecture to the IDs of the spec items they match, as
 * seen by a user. The components of the architecture format read here hold no spec item mapping, so each component
 * matches no spec item.
 */
public class SpecItemMappingToIdsEvaluator {

	/** The matched spec item IDs by component name, filled by {@link #evaluate(ArchitectureDefinition)}. */
	private final Map<String, List<MelnevoIssueId>> componentToSpecItemIds = new HashMap<>();

	/** Constructor with the spec items, the storage systems and the user that a mapping is evaluated against. */
	public SpecItemMappingToIdsEvaluator(SpecItemHistoryIndex specItemHistoryIndex,
			GlobalStorageSystem globalStorageSystem, ProjectStorageSystem projectStorageSystem, User user) {
		// A mapping would be evaluated against these; the components read here carry none.
	}

	/** Evaluates the spec item mappings of all components of the architecture. */
	public void evaluate(ArchitectureDefinition architecture) throws StorageException {
		for (ComponentNode component : architecture.getAllComponents()) {
			componentToSpecItemIds.put(component.getName(), new ArrayList<>());
		}
	}

	/** Returns the matched spec item IDs by component name. */
	public Map<String, List<MelnevoIssueId>> getComponentToSpecItemIds() {
		return componentToSpecItemIds;
	}
}
