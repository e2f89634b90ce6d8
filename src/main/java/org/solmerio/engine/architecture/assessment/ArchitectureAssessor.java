package org.solmerio.engine.architecture.assessment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.architecture.assessment.shared.Dependency;
import org.solmerio.engine.architecture.assessment.shared.TypeDependency;
import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.architecture.scope.ComponentNode;
import org.solmerio.engine.architecture.scope.DependencyPolicy;
import org.solmerio.engine.commons.architecture.EAssessmentType;
import org.solmerio.engine.commons.architecture.EPolicyType;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * Assesses type dependencies against an architecture: the types are mapped to
 * components, and each dependency between types of different components is
 * judged by the most specific policy between the components or their
 * ancestors. Without such a policy a dependency is denied.
 */
public class ArchitectureAssessor {

	/** The mapping of types to components. */
	private final TypeToComponentMapper mapper;

	/** The dependencies between components, in order of appearance. */
	private final Map<String, Dependency> dependencies = new LinkedHashMap<>();

	/** Constructor; maps and assesses at once. */
	public ArchitectureAssessor(ArchitectureDefinition architecture, SetMap<String, String> typeDependencies,
			@Nullable PatternMatchingCache patternMatchingCache) {
		mapper = new TypeToComponentMapper(architecture, patternMatchingCache);
		Set<String> types = new HashSet<>(typeDependencies.getKeys());
		typeDependencies.getValues().forEach(types::add);
		mapper.map(types);
		for (String source : typeDependencies.getKeys()) {
			for (String target : typeDependencies.getCollection(source)) {
				assess(source, target);
			}
		}
	}

	/** Assesses one type dependency. */
	private void assess(String sourceType, String targetType) {
		ComponentNode source = mapper.getMappedComponentForType(sourceType);
		ComponentNode target = mapper.getMappedComponentForType(targetType);
		if (source == null || target == null || source == target || source.getAncestors().contains(target)
				|| target.getAncestors().contains(source)) {
			return;
		}
		EPolicyType policyType = determinePolicyType(source, target);
		EAssessmentType assessment = policyType == EPolicyType.DENY ? EAssessmentType.INVALID
				: EAssessmentType.VALID;
		dependencies.computeIfAbsent(source.getName() + "\n" + target.getName(),
				key -> new Dependency(source, target, policyType))
				.addTypeDependency(new TypeDependency(sourceType, targetType, assessment));
	}

	/** Returns the type of the most specific policy between the components or their ancestors. */
	private static EPolicyType determinePolicyType(ComponentNode source, ComponentNode target) {
		List<ComponentNode> sources = withAncestors(source);
		List<ComponentNode> targets = withAncestors(target);
		for (int distance = 0; distance < sources.size() + targets.size(); distance++) {
			for (int i = 0; i <= distance && i < sources.size(); i++) {
				int j = distance - i;
				if (j >= targets.size()) {
					continue;
				}
				DependencyPolicy policy = sources.get(i).getPolicyTo(targets.get(j));
				if (policy != null) {
					return policy.getType();
				}
			}
		}
		return EPolicyType.DENY;
	}

	/** Returns the component and its ancestors, nearest first. */
	private static List<ComponentNode> withAncestors(ComponentNode component) {
		List<ComponentNode> result = new ArrayList<>();
		result.add(component);
		result.addAll(component.getAncestors());
		return result;
	}

	/** Returns the dependencies between components. */
	public List<Dependency> getAllDependencies() {
		return new ArrayList<>(dependencies.values());
	}

	/** Returns the types mapped to the component. */
	public UnmodifiableSet<String> getMappedTypes(ComponentNode component) {
		return mapper.getMappedTypes(component);
	}

	/** Returns the component a type is mapped to or null. */
	public @Nullable ComponentNode getMappedComponentForType(String type) {
		return mapper.getMappedComponentForType(type);
	}

	/** Returns the types mapped to no component. */
	public UnmodifiableList<String> getUnmatchedTypes() {
		return mapper.getUnmatchedTypes();
	}

	/** Returns the overlap warnings by component name. */
	public ListMap<String, String> getComponentOverlapWarnings() {
		return mapper.getComponentOverlapWarnings();
	}

	/** Returns the redundant include patterns by component name. */
	public ListMap<String, String> getRedundantIncludePatterns() {
		return mapper.getRedundantIncludePatterns();
	}

	/** Returns the number of matches per code mapping by component name. */
	public ListMap<String, Integer> getNumberOfMatches() {
		return mapper.getNumberOfMatches();
	}
}
