package org.solmerio.engine.architecture.assessment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.architecture.assessment.shared.CodeMapping;
import org.solmerio.engine.architecture.format.ECodeMappingType;
import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.architecture.scope.ComponentNode;
import org.solmerio.engine.core.pattern.PatternList;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/** A mapper which maps types to components using includes and excludes. */
public class TypeToComponentMapper {

	/** The definition of the architecture. */
	private final ArchitectureDefinition architecture;

	/** A list of unmatched types. */
	private final List<String> unmatchedTypes = new ArrayList<>();

	/** Warnings for type and component given mappings from multiple components */
	private final ListMap<String, String> componentOverlapWarnings = new ListMap<>();

	/**
	 * Warnings for include mapping patterns which do not add new types and are
	 * therefore redundant.
	 */
	private final ListMap<String, String> redundantIncludePatterns = new ListMap<>();

	/** A map to show how often code mappings have matched (component name as key). */
	private final ListMap<String, Integer> numberOfMatches = new ListMap<>();

	/** The mapped components per type (type name as key). */
	private final SetMap<String, ComponentNode> typesToComponents = new SetMap<>();

	/** The mapped types per component. */
	private final SetMap<ComponentNode, String> componentsToTypes = new SetMap<>();

	/** Maps each include pattern to all types it matched. */
	private final SetMap<String, String> includePatternsToTypes = new SetMap<>();

	/** Maps each exclude pattern to all types it matched. */
	private final SetMap<String, String> excludePatternsToTypes = new SetMap<>();

	/**
	 * Maps component to a list of all quick check include patterns of the component.
	 */
	private final ListMap<ComponentNode, QuickCheckPattern> quickCheckIncludePatternsByComponent = new ListMap<>();

	/** Map storing already compiled Patterns based on String. */
	private final Map<String, Pattern> compiledPatterns = new HashMap<>();

	/** Stores if a pattern matched against a type was successful in the past or not. */
	private final @Nullable PatternMatchingCache patternMatchingCache;

	/** Logger for this class. */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Constructor
	 * 
	 * @param architecture
	 *            a valid architecture definition.
	 * */
	public TypeToComponentMapper(ArchitectureDefinition architecture) {
		// Without a cache, non-simple patterns are compiled and matched directly.
		this(architecture, null);
	}

	/**
	 * Constructor
	 * 
	 * @param architecture
	 *            a valid architecture definition.
	 * @param patternMatchingCache
	 *            the pattern matching cache.
	 */
	public TypeToComponentMapper(ArchitectureDefinition architecture,
			@Nullable PatternMatchingCache patternMatchingCache) {
		this.architecture = architecture;
		this.patternMatchingCache = patternMatchingCache;
	}

	/**
	 * Analyzes the architecture and maps the given types to components using includes and
	 * excludes.
	 * 
	 * @param types
	 *            list of fully qualified types.
	 */
	public void map(Collection<String> types) {
		componentsToTypes.clear();
		typesToComponents.clear();
		unmatchedTypes.clear();
		componentOverlapWarnings.clear();
		redundantIncludePatterns.clear();
		numberOfMatches.clear();
		includePatternsToTypes.clear();
		excludePatternsToTypes.clear();
		quickCheckIncludePatternsByComponent.clear();

		// Mapping must run first, because the redundancy check and the match counts both read the
		// pattern-to-type statistics it fills.
		mapTypes(types);

		// Redundancy warnings are produced only when the architecture is not structure-only.
		if (!architecture.isStructureOnly()) {
			checkForRedundantIncludePatterns();
		}

		setNumberOfMatches();
	}

	/** Computes the number of matches for the code mappings of all components. */
	private void setNumberOfMatches() {
		Set<ComponentNode> components = architecture.getAllComponents();

		for (ComponentNode component : components) {
			setNumberOfMatchesForComponent(components, component);
		}
	}

	/** Records the number of matched types for each code mapping of the given component. */
	private void setNumberOfMatchesForComponent(Set<ComponentNode> components, ComponentNode component) {
		for (CodeMapping mapping : component.getCodeMappings()) {
			int numberMatches = 0;
			if (mapping.getType() == ECodeMappingType.INCLUDE) {
				numberMatches = includePatternsToTypes.getCollectionOrEmpty(mapping.getPattern()).size();
			} else if (mapping.getType() == ECodeMappingType.EXCLUDE) {
				numberMatches = excludePatternsToTypes.getCollectionOrEmpty(mapping.getPattern()).size();
			} else if (mapping.getType() == ECodeMappingType.EXCLUDE_COMPONENT) {
				Optional<ComponentNode> node = components.stream()
						.filter(comp -> comp.getName().equals(mapping.getPattern())).findAny();
				if (node.isPresent()) {
					// For exclude_component the count is the number of types mapped to the named
					// component.
					numberMatches = componentsToTypes.getCollectionOrEmpty(node.get()).size();
				}
			}
			// One count is added per code mapping in getCodeMappings order, so list positions line
			// up with the component's mappings. An unknown excluded component name, or any other
			// mapping type, yields 0.
			numberOfMatches.add(component.getName(), numberMatches);
		}
	}

	/**
	 * Checks for include mapping patterns which do not add any new types and the respective
	 * components
	 */
	private void checkForRedundantIncludePatterns() {
		for (ComponentNode component : componentsToTypes.getKeys()) {
			checkForRedundantIncludePatterns(component);
		}
	}

	/** Checks each include pattern for a component if it is redundant. */
	private void checkForRedundantIncludePatterns(ComponentNode component) {

		PatternList includePatterns = component.getIncludePatterns();
		// A single include pattern is never reported. With no include patterns both loops are
		// empty.
		if (includePatterns.size() == 1) {
			return;
		}

		Set<String> allTypes = new HashSet<>();
		for (Pattern includePattern : includePatterns) {
			allTypes.addAll(includePatternsToTypes.getCollectionOrEmpty(includePattern.pattern()));
		}

		// Pattern i is redundant when the other patterns together already cover every type of the
		// component. Since their union is a subset of allTypes, equal sizes mean equal sets.
		// Example: A={x,y}, B={y} gives allTypes {x,y}; without B it is {x,y}, so B is redundant,
		// while without A it is {y}, so A is not.
		for (int i = 0; i < includePatterns.size(); i++) {
			Set<String> types = new HashSet<>();

			for (int j = 0; j < includePatterns.size(); j++) {
				if (i == j) {
					continue;
				}

				types.addAll(includePatternsToTypes
						.getCollectionOrEmpty(includePatterns.get(j).pattern()));
			}

			if (allTypes.size() == types.size()) {
				redundantIncludePatterns.add(component.getName(),
						includePatterns.get(i).pattern());
			}
		}

	}

	/** Maps the given types to components using includes and excludes. */
	private void mapTypes(Collection<String> types) {
		ListMap<Long, QuickCheckPattern> hashToIncludeLink = new ListMap<>();
		ListMap<Long, QuickCheckPattern> hashToExcludeLink = new ListMap<>();

		processComponents(architecture.getAllComponents(), hashToIncludeLink, hashToExcludeLink);
		processTypes(types, hashToIncludeLink, hashToExcludeLink);
	}

	/** Each type is checked against the pre-calculated include and exclude patterns. */
	private void processTypes(Collection<String> types, ListMap<Long, QuickCheckPattern> hashToIncludeLink,
			ListMap<Long, QuickCheckPattern> hashToExcludeLink) {
		for (String type : types) {
			// Types outside the architecture scope are neither mapped nor reported as unmatched.
			if (!architecture.isIncludedInScope(type)) {
				continue;
			}

			// Exclude statistics are collected before the include lookup, so they also cover types
			// that end up unmatched.
			computeMatchingExcludePatternsForType(type, hashToExcludeLink);
			List<ComponentNode> matchingComponents = getMatchingComponents(type, hashToIncludeLink);
			if (matchingComponents.isEmpty()) {
				unmatchedTypes.add(type);
				continue;
			}

			for (ComponentNode node : matchingComponents) {
				typesToComponents.add(type, node);
				componentsToTypes.add(node, type);
			}
		}
	}

	/** Pre-calculate hashes of include and exclude patterns. */
	private void processComponents(Collection<ComponentNode> components, ListMap<Long, QuickCheckPattern> hashToIncludeLink,
			ListMap<Long, QuickCheckPattern> hashToExcludeLink) {
		for (ComponentNode component : components) {
			for (CodeMapping pattern : component.getCodeMappings()) {
				QuickCheckPattern quickCheckPattern = new QuickCheckPattern(pattern.getPattern(), component);

				// Exclude_component mappings are not hashed; they are resolved by name in
				// isExplicitlyExcluded.
				if (pattern.getType() == ECodeMappingType.INCLUDE) {
					quickCheckIncludePatternsByComponent.add(component, quickCheckPattern);
					hashToIncludeLink.add(quickCheckPattern.calculateHash(), quickCheckPattern);
				} else if (pattern.getType() == ECodeMappingType.EXCLUDE) {
					hashToExcludeLink.add(quickCheckPattern.calculateHash(), quickCheckPattern);
				}
			}
		}
	}

	/** Scans through all excludes and compute which of them matches for the given type. */
	private void computeMatchingExcludePatternsForType(String type,
			ListMap<Long, QuickCheckPattern> hashToExcludeLink) {
		// This only feeds the exclude statistics. Whether a type is actually excluded is decided
		// in isExplicitlyExcluded, so a type is counted here even if no component includes it.
		for (long hash : QuickCheckPattern.determinePrefixHashes(type)) {
			List<QuickCheckPattern> quickCheckPatterns = hashToExcludeLink.getCollectionOrEmpty(hash);
			for (QuickCheckPattern quickCheckPattern : quickCheckPatterns) {
				if (matches(type, quickCheckPattern)) {
					excludePatternsToTypes.add(quickCheckPattern.getPattern(), type);
				}
			}
		}
	}

	/** Returns a list of all unmatched types. */
	public UnmodifiableList<String> getUnmatchedTypes() {
		return CollectionUtils.asUnmodifiable(unmatchedTypes);
	}

	/**
	 * Returns the matching component for the given type. If multiple components would
	 * match the given type, any one of them is returned.
	 */
	public @Nullable ComponentNode getMappedComponentForType(String type) {
		// Outside structure-only mode a type has at most one component, so "any" is exact there.
		return CollectionUtils.getAny(typesToComponents.getCollectionOrElse(type, CollectionUtils.emptySet()));
	}

	/** Returns the set of matching components for the given type. */
	public @NonNull UnmodifiableSet<ComponentNode> getMappedComponentsForType(String type) {
		return CollectionUtils.asUnmodifiable(typesToComponents.getCollectionOrElse(type, CollectionUtils.emptySet()));
	}

	/** Returns all mapped types for the given component. */
	public @NonNull UnmodifiableSet<String> getMappedTypes(ComponentNode component) {
		return CollectionUtils.asUnmodifiable(componentsToTypes.getCollectionOrElse(component, CollectionUtils.emptySet()));
	}

	/** Returns a list of components which match for the given type. */
	private List<ComponentNode> getMatchingComponents(String type, ListMap<Long, QuickCheckPattern> hashToIncludeLink) {
		IdentityHashSet<ComponentNode> componentCandidates = getComponentsIncludingType(type, hashToIncludeLink);

		List<ComponentNode> matchingComponents = new ArrayList<>();
		// Candidates are ordered deepest first, so index 0 below is the most specific component.
		// Every candidate gets its own seen set, so cycle detection does not carry over between
		// candidates.
		for (ComponentNode component : ComponentNode.sortByDepthDescending(componentCandidates)) {
			if (!isExplicitlyExcluded(type, component, componentCandidates, new IdentityHashSet<>())) {
				matchingComponents.add(component);
			}
		}

		if (matchingComponents.isEmpty()) {
			return new ArrayList<>();
		}

		// In structure-only mode a type may map to several components and no overlap warnings are
		// produced.
		if (architecture.isStructureOnly()) {
			return matchingComponents;
		}

		ComponentNode matchingComponent = matchingComponents.get(0);
		if (matchingComponents.size() == 1) {
			return List.of(matchingComponent);
		}

		// determine overlapping components
		for (ComponentNode firstComponent : matchingComponents) {
			for (ComponentNode secondComponent : matchingComponents) {
				if (firstComponent == secondComponent) {
					continue;
				}

				if (!firstComponent.getAncestors().contains(secondComponent)
						&& !secondComponent.getAncestors().contains(firstComponent)) {
					componentOverlapWarnings.add(firstComponent.getName(),
							"Mappings overlap with those from component '" + secondComponent.getName()
									+ "'. Type '" + type + "' would be mapped to both.");
				}
			}
		}

		// Outside structure-only mode a type is mapped only to the deepest matching component,
		// even when unrelated components also matched.
		return List.of(matchingComponent);
	}

	/**
	 * Collects the components explicitly or implicitly containing a code mapping matching
	 * the given type.
	 *
	 * @param type
	 *            the candidate type
	 * @param hashToIncludeLink
	 *            the include patterns by prefix hash
	 * @return the collection of components
	 */
	private IdentityHashSet<ComponentNode> getComponentsIncludingType(String type,
			ListMap<Long, QuickCheckPattern> hashToIncludeLink) {
		IdentityHashSet<ComponentNode> componentCandidates = new IdentityHashSet<>();
		// Only patterns stored under one of the type's prefix hashes are tested. A pattern may be
		// reached through several hashes, but the identity set and the SetMap keep components and
		// types unique.
		for (long hash : QuickCheckPattern.determinePrefixHashes(type)) {
			List<QuickCheckPattern> quickCheckPatterns = hashToIncludeLink.getCollectionOrEmpty(hash);
			componentCandidates.addAll(getComponentsIncludingType(type, quickCheckPatterns));
		}
		return componentCandidates;
	}

	/**
	 * Collects the components explicitly containing a code mapping matching the given
	 * type.
	 *
	 * @param type
	 *            the candidate type
	 * @param quickCheckPatterns
	 *            the candidate patterns
	 * @return the collection of components
	 */
	private IdentityHashSet<ComponentNode> getComponentsIncludingType(String type, List<QuickCheckPattern> quickCheckPatterns) {
		IdentityHashSet<ComponentNode> componentCandidates = new IdentityHashSet<>();
		for (QuickCheckPattern quickCheckPattern : quickCheckPatterns) {
			if (matches(type, quickCheckPattern)) {
				ComponentNode component = quickCheckPattern.getComponent();

				// In legacy mode the ancestor check is skipped, so any matching include counts.
				// Only includes that pass are recorded in the include statistics.
				if (architecture.isLegacyCodeMapping()
						|| isIncludedInHierarchy(type, component)) {
					includePatternsToTypes.add(quickCheckPattern.getPattern(), type);
					componentCandidates.add(component);
				}
			}
		}
		return componentCandidates;
	}

	/** Determines if a type matches a pattern. */
	private boolean matches(String type, String pattern) {
		// Simple patterns are always matched with a locally compiled regex. Only other patterns go
		// through the matching cache when one is present.
		if (!QuickCheckPattern.extractTypesIfSimplePattern(pattern).isEmpty()) {
			return Objects.requireNonNull(QuickCheckPattern.compileAndCachePattern(pattern, compiledPatterns)).matcher(type)
					.matches();
		}

		if (patternMatchingCache != null) {
			return patternMatchingCache.matches(type, pattern);
		}

		return Objects.requireNonNull(QuickCheckPattern.compileAndCachePattern(pattern, compiledPatterns)).matcher(type)
				.matches();
	}

	/** Determines if a type matches a pattern. */
	private boolean matches(String type, QuickCheckPattern pattern) {
		// The same split as above applies: patterns with precalculated types bypass the matching
		// cache.
		if (pattern.hasPrecalculatedTypes()) {
			return pattern.matchesType(type, compiledPatterns);
		}

		if (patternMatchingCache != null) {
			return patternMatchingCache.matches(type, pattern.getPattern());
		}

		return pattern.matchesType(type, compiledPatterns);
	}

	/**
	 * Checks if a type is included by an include pattern of one of the parent components.
	 * This is done to rule out matches from components below the one which added the
	 * in-scope pattern. If no parent component has any mappings (there can be components
	 * only for restrictions), the type counts as included.
	 */
	private boolean isIncludedInHierarchy(String type, ComponentNode component) {
		// Walks all ancestors up to the root and returns at the first ancestor include pattern
		// that matches. Example: if parent P has include "a.*" and type "b.X" reaches the root
		// without a match, the result is false. It is true if no ancestor has any code mapping,
		// and also for a root component.
		ComponentNode parent = component.getParent();
		boolean foundMappings = false;
		while (parent != null) {
			foundMappings |= !parent.getCodeMappings().isEmpty();

			List<QuickCheckPattern> includePatterns = quickCheckIncludePatternsByComponent.getCollectionOrEmpty(parent);
			for (QuickCheckPattern includePattern : includePatterns) {
				if (matches(type, includePattern)) {
					return true;
				}
			}

			parent = parent.getParent();
		}

		return !foundMappings;
	}

	/**
	 * Checks if the given type matches an exclude, is part of a hierarchically excluded
	 * component or excluded by an excluded component or its subcomponents. A component
	 * excluded via exclude_component applies also to its subcomponents if an include
	 * pattern in one of those components also matches and that component does not exclude
	 * the type itself. Circular exclusions are logged and not followed further.
	 *
	 * @param type
	 *            the candidate type
	 * @param component
	 *            the candidate component
	 * @param includingComponents
	 *            the set of components which explicitly include the type (via
	 *            include_patterns), needed for exclude_component
	 * @param seenComponents
	 *            set of components seen while checking exclusions, needed for
	 *            circularity check
	 * @return <code>true</code> if component is excluded
	 */
	private boolean isExplicitlyExcluded(String type, ComponentNode component,
			IdentityHashSet<ComponentNode> includingComponents, IdentityHashSet<ComponentNode> seenComponents) {
		// Set.add returns false for a component already on this exclusion path, which means
		// exclude_component mappings form a cycle. The cycle is logged and treated as "not
		// excluded", so the recursion always ends.
		boolean componentAlreadySeen = !seenComponents.add(component);
		if (componentAlreadySeen) {
			logCircularComponentExclusion(seenComponents);
			// abort to avoid infinite recursion
			return false;
		}

		// Mappings are checked in declaration order, and the first exclude or exclude_component
		// that applies wins. Parent components are consulted only after all of this component's
		// own mappings fail.
		for (CodeMapping mapping : component.getCodeMappings()) {
			ECodeMappingType mappingType = mapping.getType();

			if (mappingType == ECodeMappingType.EXCLUDE) {
				// matching pattern
				if (matches(type, mapping.getPattern())) {
					return true;
				}
			} else if (mappingType == ECodeMappingType.EXCLUDE_COMPONENT) {
				String excludedComponentName = mapping.getPattern();
				ComponentNode excludedComponent = architecture.getComponentByName(excludedComponentName);

				if (excludedComponent == null) {
					// warn about missing component
					LOGGER.warn("Component " + excludedComponentName + " excluded in component " + component.getId()
							+ " does not exist in architecture " + architecture.getName());
				} else {
					// recurse into excluded_component
					if (isExplicitlyExcludedViaExcludedComponent(type, includingComponents, seenComponents,
							excludedComponent)) {
						return true;
					}
				}
			}
		}

		return isExcludedViaHierarchy(type, component, includingComponents, seenComponents);
	}

	/**
	 * Checks if the given type is excluded by one of the parents of the given component.
	 */
	private boolean isExcludedViaHierarchy(String type, ComponentNode component,
			IdentityHashSet<ComponentNode> includingComponents, IdentityHashSet<ComponentNode> seenComponents) {
		// In legacy mode only the component's own mappings are checked. Otherwise the parent chain
		// is followed, sharing the seen set of this path.
		return (!architecture.isLegacyCodeMapping() && component.getParent() != null)
				&& isExplicitlyExcluded(type, component.getParent(), includingComponents, seenComponents);
	}

	/**
	 * Checks whether the given type is excluded via an exclude_component mapping from
	 * an including component towards the excluded component or its sub components (but
	 * not the parent of the excluded component).
	 */
	private boolean isExplicitlyExcludedViaExcludedComponent(String type,
			IdentityHashSet<ComponentNode> includingComponents, IdentityHashSet<ComponentNode> seenComponents,
			ComponentNode excludedComponent) {
		// The excluded component is checked together with its whole subtree, but only members that
		// also include the type via an include pattern count.
		List<ComponentNode> componentsToCheck = new ArrayList<>();
		componentsToCheck.add(excludedComponent);
		componentsToCheck.addAll(excludedComponent.getAllSubComponents());

		for (ComponentNode componentToCheck : componentsToCheck) {
			// Including components are matched by name, not by identity.
			if (containsComponentWithName(includingComponents, componentToCheck.getName())) {
				// Each check gets a new set, so components visited while checking one subtree
				// member are not recorded in the caller's set or in the next member's check.
				if (!isExplicitlyExcluded(type, componentToCheck, includingComponents, new IdentityHashSet<>(seenComponents))) {
					// class must be excluded in all encountered components
					return true;
				}
			}
		}
		return false;
	}

	/** Logs an error about a circular component exclusion. */
	private static void logCircularComponentExclusion(IdentityHashSet<ComponentNode> seenComponents) {
		LOGGER.error("Circular component exclusion for components: " + CollectionUtils.map(seenComponents, ComponentNode::getName));
	}

	/** Checks if a collection of components contains a component with the given name. */
	private static boolean containsComponentWithName(Collection<ComponentNode> components, String name) {
		return components.stream().anyMatch(component -> name.equals(component.getName()));
	}

	/** Returns the warnings regarding overlapping components. */
	public ListMap<String, String> getComponentOverlapWarnings() {
		return componentOverlapWarnings;
	}

	/** Get warnings regarding include patterns not adding new types */
	public ListMap<String, String> getRedundantIncludePatterns() {
		return redundantIncludePatterns;
	}

	/** Returns the number of matches for each component */
	public ListMap<String, Integer> getNumberOfMatches() {
		return numberOfMatches;
	}
}
