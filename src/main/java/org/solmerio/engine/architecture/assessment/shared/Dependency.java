package org.solmerio.engine.architecture.assessment.shared;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.architecture.scope.ComponentNode;
import org.solmerio.engine.commons.architecture.EPolicyType;

/**
 * The dependencies between the types of two components, with the policy type
 * that governs them.
 */
public class Dependency {

	/** The depending component. */
	private final ComponentNode source;

	/** The component depended upon. */
	private final ComponentNode target;

	/** The policy type that applies. */
	private final EPolicyType type;

	/** The type dependencies. */
	private final List<TypeDependency> typeDependencies = new ArrayList<>();

	/** Constructor. */
	public Dependency(ComponentNode source, ComponentNode target, EPolicyType type) {
		this.source = source;
		this.target = target;
		this.type = type;
	}

	/** Returns the depending component. */
	public ComponentNode getSource() {
		return source;
	}

	/** Returns the component depended upon. */
	public ComponentNode getTarget() {
		return target;
	}

	/** Returns the policy type. */
	public EPolicyType getType() {
		return type;
	}

	/** Returns the type dependencies. */
	public List<TypeDependency> getTypeDependencies() {
		return typeDependencies;
	}

	/** Adds a type dependency. */
	public void addTypeDependency(TypeDependency typeDependency) {
		typeDependencies.add(typeDependency);
	}
}
