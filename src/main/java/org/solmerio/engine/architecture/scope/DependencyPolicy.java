package org.solmerio.engine.architecture.scope;

import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.architecture.assessment.shared.TypeDependency;
import org.solmerio.engine.commons.architecture.EPolicyType;
import org.solmerio.engine.core.core.SolmeRioException;

/** A policy on the dependencies from one component to another. */
public class DependencyPolicy {

	/** The depending component. */
	private final ComponentNode source;

	/** The component depended upon. */
	private final ComponentNode target;

	/** The policy type. */
	private final EPolicyType type;

	/** An optional description. */
	private final @Nullable String description;

	/** The type dependencies this policy governs. */
	private final List<TypeDependency> typeDependencies = new ArrayList<>();

	/** Constructor. */
	public DependencyPolicy(ComponentNode source, ComponentNode target, EPolicyType type,
			@Nullable String description) {
		this.source = source;
		this.target = target;
		this.type = type;
		this.description = description;
	}

	/**
	 * Registers the policy with its source and target components.
	 *
	 * @throws SolmeRioException
	 *             if the source already has a policy to the target
	 */
	public void registerWithComponents() throws SolmeRioException {
		if (source.getPolicyTo(target) != null) {
			throw new SolmeRioException(
					"Duplicate policy from '" + source.getName() + "' to '" + target.getName() + "'");
		}
		source.addOutgoingPolicy(this);
		target.addIncomingPolicy(this);
	}

	/** Adds a type dependency. */
	public void addTypeDependency(TypeDependency typeDependency) {
		typeDependencies.add(typeDependency);
	}

	/** Returns the type dependencies. */
	public List<TypeDependency> getTypeDependencies() {
		return typeDependencies;
	}

	/** Returns the source. */
	public ComponentNode getSource() {
		return source;
	}

	/** Returns the target. */
	public ComponentNode getTarget() {
		return target;
	}

	/** Returns the policy type. */
	public EPolicyType getType() {
		return type;
	}

	/** Returns the description or null. */
	public @Nullable String getDescription() {
		return description;
	}

	@Override
	public String toString() {
		return source.getName() + " -" + type + "-> " + target.getName();
	}
}
