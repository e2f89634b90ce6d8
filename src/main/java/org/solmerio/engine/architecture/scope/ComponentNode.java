package org.solmerio.engine.architecture.scope;

import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.architecture.assessment.shared.CodeMapping;
import org.solmerio.engine.architecture.format.ECodeMappingType;
import org.solmerio.engine.commons.architecture.EStereotype;
import org.solmerio.engine.core.pattern.PatternList;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * A component of an architecture: a named node in the component hierarchy with
 * its code mappings, its layout and the dependency policies from and to it.
 * Component names are unique within an architecture, so the name is the id.
 */
public class ComponentNode {

	/** The name. */
	private final String name;

	/** The position in the diagram. */
	private final Point position;

	/** The size in the diagram. */
	private final Dimension dimension;

	/** The stereotype. */
	private final EStereotype stereotype;

	/** The parent or null for the root. */
	private @Nullable ComponentNode parent;

	/** The sub components. */
	private final List<ComponentNode> subComponents = new ArrayList<>();

	/** The code mappings in their order. */
	private final List<CodeMapping> codeMappings = new ArrayList<>();

	/** Policies from this component. */
	private final List<DependencyPolicy> outgoingPolicies = new ArrayList<>();

	/** Policies to this component. */
	private final List<DependencyPolicy> incomingPolicies = new ArrayList<>();

	/** The types mapped to this component by the last assessment. */
	private Set<String> matchedTypes = new HashSet<>();

	/** Constructor. */
	public ComponentNode(String name, Point position, Dimension dimension, EStereotype stereotype) {
		this.name = name;
		this.position = position;
		this.dimension = dimension;
		this.stereotype = stereotype;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the id, which is the name. */
	public String getId() {
		return name;
	}

	/** Returns the position. */
	public Point getPosition() {
		return position;
	}

	/** Returns the dimension. */
	public Dimension getDimension() {
		return dimension;
	}

	/** Returns the stereotype. */
	public EStereotype getStereotype() {
		return stereotype;
	}

	/** Returns the parent or null. */
	public @Nullable ComponentNode getParent() {
		return parent;
	}

	/** Adds a sub component. */
	public void addSubComponent(ComponentNode component) {
		component.parent = this;
		subComponents.add(component);
	}

	/** Returns the direct sub components. */
	public UnmodifiableList<ComponentNode> getSubComponents() {
		return CollectionUtils.asUnmodifiable(subComponents);
	}

	/** Whether there are sub components. */
	public boolean hasSubComponents() {
		return !subComponents.isEmpty();
	}

	/** Returns all sub components, recursively, parents before children. */
	public List<ComponentNode> getAllSubComponents() {
		List<ComponentNode> result = new ArrayList<>();
		for (ComponentNode subComponent : subComponents) {
			result.add(subComponent);
			result.addAll(subComponent.getAllSubComponents());
		}
		return result;
	}

	/** Returns the ancestors, nearest first. */
	public List<ComponentNode> getAncestors() {
		List<ComponentNode> ancestors = new ArrayList<>();
		for (ComponentNode node = parent; node != null; node = node.parent) {
			ancestors.add(node);
		}
		return ancestors;
	}

	/** Returns the depth in the hierarchy (0 for the root). */
	public int getDepth() {
		return getAncestors().size();
	}

	/** Returns the given components, deepest first. */
	public static List<ComponentNode> sortByDepthDescending(Collection<ComponentNode> components) {
		List<ComponentNode> sorted = new ArrayList<>(components);
		sorted.sort(Comparator.comparingInt(ComponentNode::getDepth).reversed());
		return sorted;
	}

	/** Adds a code mapping. */
	public void addCodeMapping(CodeMapping mapping) {
		codeMappings.add(mapping);
	}

	/** Adds an include mapping with the given regular expression. */
	public void addIncludePattern(String pattern) {
		addCodeMapping(new CodeMapping(ECodeMappingType.INCLUDE, pattern));
	}

	/** Returns the code mappings. */
	public UnmodifiableList<CodeMapping> getCodeMappings() {
		return CollectionUtils.asUnmodifiable(codeMappings);
	}

	/** Returns the compiled include patterns. */
	public PatternList getIncludePatterns() {
		PatternList patterns = new PatternList();
		for (CodeMapping mapping : codeMappings) {
			if (mapping.getType() == ECodeMappingType.INCLUDE) {
				patterns.add(Pattern.compile(mapping.getPattern()));
			}
		}
		return patterns;
	}

	/** Returns the policy from this component to the given one or null. */
	public @Nullable DependencyPolicy getPolicyTo(ComponentNode target) {
		for (DependencyPolicy policy : outgoingPolicies) {
			if (policy.getTarget() == target) {
				return policy;
			}
		}
		return null;
	}

	/** Returns the policies from this component. */
	public UnmodifiableList<DependencyPolicy> getOutgoingPolicies() {
		return CollectionUtils.asUnmodifiable(outgoingPolicies);
	}

	/** Returns the policies to this component. */
	public UnmodifiableList<DependencyPolicy> getIncomingPolicies() {
		return CollectionUtils.asUnmodifiable(incomingPolicies);
	}

	/** Adds a policy from this component. */
	/* package */ void addOutgoingPolicy(DependencyPolicy policy) {
		outgoingPolicies.add(policy);
	}

	/** Adds a policy to this component. */
	/* package */ void addIncomingPolicy(DependencyPolicy policy) {
		incomingPolicies.add(policy);
	}

	/** Sets the types mapped to this component. */
	public void setMatchedTypes(Set<String> matchedTypes) {
		this.matchedTypes = new HashSet<>(matchedTypes);
	}

	/** Returns the types mapped to this component. */
	public Set<String> getMatchedTypes() {
		return matchedTypes;
	}

	@Override
	public String toString() {
		return name;
	}
}
