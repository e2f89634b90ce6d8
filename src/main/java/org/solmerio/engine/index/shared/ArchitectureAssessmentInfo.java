/*
 * Holds the indexed result of an architecture assessment: a tree of components under one root,
 * plus dependency policies, constraints, unmapped elements, scope patterns and flags, all carried
 * through Jackson under the property names kept in constants. Callers build an instance with the
 * creator constructors and then grow it through the add and set methods, so instances stay mutable
 * after construction. Component trees are built with addSubComponent, and policies collect type
 * dependencies through addDependency and addToleratedDependency. getViolationCount reads
 * constraints and policies together, and addFindingIdToDependency swaps a stored dependency for a
 * subclass that carries a finding id.
 */
package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import org.solmerio.engine.index.shared.MelnevoIssue.MelnevoIssueId;

import java.awt.Dimension;
import java.awt.Point;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.architecture.EAssessmentType;
import org.solmerio.engine.commons.architecture.EFindingCreationType;
import org.solmerio.engine.commons.architecture.EPolicyType;
import org.solmerio.engine.commons.architecture.EStereotype;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.js_export.ExportAsType;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Indexed data about an assessed implemented architecture.
 */
@ExportToTypeScript
@IndexValueClass
public class ArchitectureAssessmentInfo implements Serializable {

	/** Serialization id. */
	private static final long serialVersionUID = 1;

	/**
	 * Each name constant is used both on a field annotation and on the matching creator parameter,
	 * so renaming one constant changes the serialized name and the deserialization name together.
	 */
	private static final String ROOT_PROPERTY = "root";
	private static final String ORPHANS_PROPERTY = "orphans";
	private static final String FILE_BASED_PROPERTY = "fileBased";
	private static final String LEGACY_CODE_MAPPING_PROPERTY = "legacyCodeMapping";
	private static final String STRUCTURE_ONLY_PROPERTY = "structureOnly";
	private static final String FINDING_CREATION_PROPERTY = "findingCreation";
	private static final String UNSUPPORTED_LANGUAGES_PROPERTY = "unsupportedLanguages";

	/**
	 * The constructor asserts this is non-null, and every other component is reached from it
	 * through getSubComponentsRecursively.
	 */
	@JsonProperty(ROOT_PROPERTY)
	public final ArchitectureComponentInfo root;

	/**
	 * Summary information about the creation and modification state of the architecture.
	 */
	@JsonProperty("creationModificationInfo")
	private @Nullable ArchitectureCreationModificationInfo creationModificationInfo;

	/**
	 * All elements that could not be mapped to any component.
	 */
	@JsonProperty(ORPHANS_PROPERTY)
	private final List<String> orphans;

	/**
	 * The dependency policies of the architecture.
	 */
	@JsonProperty("policies")
	private final List<DependencyPolicyInfo> policies = new ArrayList<>();

	/** Flag that defines whether we have a file-based architecture. */
	@JsonProperty(FILE_BASED_PROPERTY)
	public final boolean fileBased;

	/**
	 * Defines whether the legacy code mapping should still be enabled in the plugin.
	 */
	@JsonProperty(LEGACY_CODE_MAPPING_PROPERTY)
	public final boolean legacyCodeMapping;

	/**
	 * Set only at construction and read only as a public final field, since no getter returns it.
	 */
	@JsonProperty(STRUCTURE_ONLY_PROPERTY)
	public final boolean structureOnly;

	/** The way findings are created by the architecture assessment. */
	@JsonProperty(FINDING_CREATION_PROPERTY)
	public final EFindingCreationType findingCreation;

	/** The include pattern of the scope. */
	@JsonProperty("scopeIncludePattern")
	private String scopeIncludePattern = "";

	/** The exclude pattern of the scope. */
	@JsonProperty("scopeExcludePattern")
	private String scopeExcludePattern = "";

	/**
	 * Starts empty and grows through addConstraint, while getConstraints hands out this same
	 * mutable list.
	 */
	@JsonProperty("constraints")
	private final List<ArchitectureConstraintInfo> constraints = new ArrayList<>();

	/**
	 * Defines which languages should not be supported by the plugin, because of missing
	 * indexed data.
	 */
	@JsonProperty(UNSUPPORTED_LANGUAGES_PROPERTY)
	private final Set<String> unsupportedLanguages = new HashSet<>();

	/**
	 * Jackson calls this constructor and matches each parameter by property name, and policies,
	 * constraints, scope patterns and creation info are not parameters here, so they start empty
	 * or at their defaults.
	 */
	@JsonCreator
	public ArchitectureAssessmentInfo(@JsonProperty(ROOT_PROPERTY) ArchitectureComponentInfo rootComponent,
			@JsonProperty(ORPHANS_PROPERTY) Collection<String> orphans,
			@JsonProperty(FILE_BASED_PROPERTY) boolean fileBased,
			@JsonProperty(LEGACY_CODE_MAPPING_PROPERTY) boolean legacyCodeMapping,
			@JsonProperty(STRUCTURE_ONLY_PROPERTY) boolean structureOnly,
			@JsonProperty(FINDING_CREATION_PROPERTY) EFindingCreationType findingsAsAudit,
			@JsonProperty(UNSUPPORTED_LANGUAGES_PROPERTY) Collection<String> unsupportedLanguages) {
		// Only the root and the finding creation type are asserted, and a null orphans or
		// unsupportedLanguages collection fails further down with a NullPointerException from the
		// copy or addAll.
		CCSMAssert.isNotNull(rootComponent);
		CCSMAssert.isNotNull(findingsAsAudit);

		root = rootComponent;
		// Copies the orphans in their original order, so later changes to the caller's collection
		// do not reach this instance.
		this.orphans = new ArrayList<>(orphans);
		this.fileBased = fileBased;
		this.legacyCodeMapping = legacyCodeMapping;
		this.structureOnly = structureOnly;
		// The parameter named findingsAsAudit is stored as the finding creation type.
		findingCreation = findingsAsAudit;

		// Duplicates collapse because the target is a set, so input java, java, cpp leaves two
		// entries.
		this.unsupportedLanguages.addAll(unsupportedLanguages);
	}

	/**
	 * Nothing checks for duplicates, so adding the same policy twice counts its violations twice
	 * in getViolationCount.
	 */
	public void addPolicy(DependencyPolicyInfo policy) {
		policies.add(policy);
	}

	public void addConstraint(ArchitectureConstraintInfo constraint) {
		constraints.add(constraint);
	}

	/**
	 * Always equals getOrphans().size(), because both read the same list.
	 */
	public int orphanCount() {
		return orphans.size();
	}

	/** Getter. */
	public List<String> getOrphans() {
		// Returns the live list, so changes made by callers alter this instance and its equality.
		return orphans;
	}

	/**
	 * Violation count.
	 * <p> Counts the violating dependencies of all constraints and the non-tolerated
	 * dependencies of invalid policies.
	 */
	@JsonGetter("violationCount")
	public int getViolationCount() {
		// Sums two sources of violations. For example, constraints with counts 2 and 3 give 5, and
		// an INVALID policy with dependencies A, B and C where only B is tolerated adds 2, so the
		// result is 7.
		int violations = 0;
		// The identity 0 makes an empty constraint list contribute nothing, and the int sum is not
		// guarded against overflow.
		violations += constraints.stream()
				.map(constraint -> constraint.violatingDependenciesCount)
				.reduce(0, Integer::sum);

		for (DependencyPolicyInfo policy : policies) {
			// Policies with any other assessment type, or none, contribute nothing, because a null
			// type never equals INVALID under ==.
			if (policy.getAssessmentType() == EAssessmentType.INVALID) {
				// Puts the tolerated dependencies into a hash set so each lookup is a hash check
				// instead of a list scan. Matching uses TypeDependencyInfo equality, which also
				// compares the runtime class.
				Set<TypeDependencyInfo> toleratedDependencies = new HashSet<>(policy.toleratedDependencies);

				// count() yields a long, and the compound += narrows it back to int without a
				// range check.
				violations += policy.dependencies.stream()
						.filter(typeDependencyInfo -> !toleratedDependencies.contains(typeDependencyInfo))
						.count();
			}
		}

		return violations;
	}

	/** Getter. */
	public EFindingCreationType getFindingCreation() {
		return findingCreation;
	}

	/**
	 * Getter
	 */
	public List<DependencyPolicyInfo> getPolicies() {
		// Returns an unmodifiable view, so policies can only be added through addPolicy, unlike
		// getConstraints, which exposes its list directly.
		return CollectionUtils.asUnmodifiable(policies);
	}

	/**
	 * Getter
	 */
	public ArchitectureComponentInfo getRoot() {
		return root;
	}

	/**
	 * The method name puts Include before Scope, unlike the field and its getter, and a null
	 * argument is stored as given, replacing the empty-string default.
	 */
	public void setIncludeScopePattern(String scopeIncludePattern) {
		this.scopeIncludePattern = scopeIncludePattern;
	}

	/**
	 * Stores the argument as given, so null replaces the empty-string default, just as in the
	 * include setter.
	 */
	public void setExcludeScopePattern(String scopeExcludePattern) {
		this.scopeExcludePattern = scopeExcludePattern;
	}

	/**
	 * Returns the live list, so callers can add or remove constraints without going through
	 * addConstraint.
	 */
	public List<ArchitectureConstraintInfo> getConstraints() {
		return constraints;
	}

	/**
	 * Setter
	 */
	public void setCreationModificationInfo(ArchitectureCreationModificationInfo creationModificationInfo) {
		// Stays null until this is called, and getCreationModificationInfo returns null in that
		// case.
		this.creationModificationInfo = creationModificationInfo;
	}

	/**
	 * Getter
	 */
	public ArchitectureCreationModificationInfo getCreationModificationInfo() {
		return creationModificationInfo;
	}

	/**
	 * Getter
	 */
	public Set<String> getUnsupportedLanguages() {
		// Returns the live set, so callers can still change it after construction.
		return unsupportedLanguages;
	}

	/**
	 * Getter
	 */
	public String getScopeExcludePattern() {
		return scopeExcludePattern;
	}

	/**
	 * Getter
	 */
	public String getScopeIncludePattern() {
		return scopeIncludePattern;
	}

	/** Information about a constraint of the architecture. */
	@ExportToTypeScript
	@IndexValueClass
	public static class ArchitectureConstraintInfo implements Serializable {

		/** Serialization id. */
		private static final long serialVersionUID = 1;

		/**
		 * These names are shared by the field annotations and the creator parameters below.
		 */
		private static final String SOURCE_PATTERN_JSON_PROPERTY_NAME = "sourcePattern";

		private static final String TARGET_PATTERN_JSON_PROPERTY_NAME = "targetPattern";

		private static final String VIOLATING_DEPENDENCIES_COUNT_JSON_PROPERTY_NAME = "violatingDependenciesCount";

		/** The source pattern of the constraint. */
		@JsonProperty(SOURCE_PATTERN_JSON_PROPERTY_NAME)
		private final String sourcePattern;

		/** The target pattern of the constraint. */
		@JsonProperty(TARGET_PATTERN_JSON_PROPERTY_NAME)
		private final String targetPattern;

		/** The count of all dependencies violating the constraint. */
		@JsonProperty(VIOLATING_DEPENDENCIES_COUNT_JSON_PROPERTY_NAME)
		private final int violatingDependenciesCount;

		/**
		 * The violation count is taken as given, with no range check, and is later summed by
		 * getViolationCount.
		 */
		@JsonCreator
		public ArchitectureConstraintInfo(
				@JsonProperty(SOURCE_PATTERN_JSON_PROPERTY_NAME) String sourcePattern,
				@JsonProperty(TARGET_PATTERN_JSON_PROPERTY_NAME) String targetPattern,
				@JsonProperty(VIOLATING_DEPENDENCIES_COUNT_JSON_PROPERTY_NAME) int violatingDependenciesCount) {

			// Only the two patterns are asserted non-null, because they alone define the identity
			// of the constraint in equals.
			CCSMAssert.isNotNull(sourcePattern);
			CCSMAssert.isNotNull(targetPattern);
			this.sourcePattern = sourcePattern;
			this.targetPattern = targetPattern;
			this.violatingDependenciesCount = violatingDependenciesCount;
		}

		/**
		 * Two constraints are equal when their source and target patterns match, whatever their
		 * violation counts. So the outer equals also treats assessments that differ only in these
		 * counts as equal.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}
			ArchitectureConstraintInfo that = (ArchitectureConstraintInfo) o;
			return Objects.equals(sourcePattern, that.sourcePattern) &&
					Objects.equals(targetPattern, that.targetPattern);
		}

		@Override
		public int hashCode() {
			// Hashes exactly the two patterns that equals compares, so equal constraints hash
			// alike.
			return Objects.hash(sourcePattern, targetPattern);
		}
	}

	/** Information about a component of the architecture. */
	@IndexValueClass
	@ExportToTypeScript
	public static class ArchitectureComponentInfo implements Serializable {

		/** Serialization id. */
		private static final long serialVersionUID = 1;

		/**
		 * These names are shared by the component field annotations and the creator parameters.
		 */
		private static final String POSITION_PROPERTY = "position";
		private static final String NAME_PROPERTY = "name";
		private static final String DIMENSION_PROPERTY = "dimension";
		private static final String MATCHEDTYPES_PROPERTY = "matchedTypes";
		private static final String STEREOTYPE_PROPERTY = "stereotype";
		private static final String OVERLAPWARNINGS_PROPERTY = "overlapWarnings";
		private static final String REDUNDANT_INCLUDE_PATTERNS_PROPERTY = "redundantIncludePatterns";
		private static final String NUMBER_OF_MATCHES_PROPERTY = "numberOfMatches";

		/** Component name. */
		@JsonProperty(NAME_PROPERTY)
		public final String name;

		/** Position of the component. */
		@JsonProperty(POSITION_PROPERTY)
		public final Point position;

		/** Dimension of the component. */
		@JsonProperty(DIMENSION_PROPERTY)
		public final @ExportAsType("{width: number, height: number}") Dimension dimension;

		/**
		 * A map of all types to the element of the matching include pattern. If the
		 * component is specified as file-based, the types are the file paths instead.
		 */
		@JsonProperty(MATCHEDTYPES_PROPERTY)
		private final TreeMap<String, String> matchedTypes = new TreeMap<>();

		/**
		 * The list of all code mappings of the component.
		 */
		@JsonProperty("codeMappings")
		private List<String[]> codeMappings = new ArrayList<>();

		/** The comment of the component. */
		@JsonProperty("comment")
		private @Nullable String comment = null;

		/** The stereotype of the component. */
		@JsonProperty(STEREOTYPE_PROPERTY)
		public final @Nullable EStereotype stereotype;

		/** The list of direct sub components. */
		@JsonProperty("subComponents")
		private final List<ArchitectureComponentInfo> subComponents = new ArrayList<>();

		/**
		 * List of descriptions that describe overlapping code mapping entries issues.
		 */
		@JsonProperty(OVERLAPWARNINGS_PROPERTY)
		private final List<String> overlapWarnings;

		/** Redundant include patterns of this block */
		@JsonProperty(REDUNDANT_INCLUDE_PATTERNS_PROPERTY)
		private final List<String> redundantIncludePatterns;

		/**
		 * The number of matches of the corresponding code mapping entries
		 */
		@JsonProperty(NUMBER_OF_MATCHES_PROPERTY)
		private final List<Integer> numberOfMatches;

		/**
		 * The result of looking up the types in code mappings. May be {@code null} if
		 * no type was added.
		 */
		@JsonProperty("typeSearchResults")
		private @Nullable PairList<String, String> typeSearchResults = null;

		/** The reference to the requirements. */
		@JsonProperty("specItemMapping")
		private @Nullable
		String specItemMapping;

		/** The matched spec item ids for all type matches in this component. */
		@JsonProperty("matchedSpecItemIds")
		private List<MelnevoIssueId> matchedSpecItemIds = Collections.emptyList();

		/**
		 * Copies the matched-types map but keeps the three lists by reference, and only
		 * overlapWarnings among those lists is asserted non-null, so redundantIncludePatterns and
		 * numberOfMatches may be null.
		 */
		@JsonCreator
		public ArchitectureComponentInfo(@JsonProperty(NAME_PROPERTY) String name,
				@JsonProperty(POSITION_PROPERTY) Point position,
				@JsonProperty(DIMENSION_PROPERTY) Dimension dimension,
				@JsonProperty(MATCHEDTYPES_PROPERTY) Map<String, String> matchedTypesMap,
				@JsonProperty(STEREOTYPE_PROPERTY) EStereotype stereotype,
				@JsonProperty(OVERLAPWARNINGS_PROPERTY) List<String> overlapWarnings,
				@JsonProperty(REDUNDANT_INCLUDE_PATTERNS_PROPERTY) List<String> redundantIncludePatterns,
				@JsonProperty(NUMBER_OF_MATCHES_PROPERTY) List<Integer> numberOfMatches) {

			CCSMAssert.isNotNull(name);
			CCSMAssert.isNotNull(position);
			CCSMAssert.isNotNull(dimension);
			CCSMAssert.isNotNull(overlapWarnings);
			this.name = name;
			this.position = position;
			this.dimension = dimension;
			// The TreeMap orders matches by key, so keys b.X and a.Y iterate as a.Y then b.X, and
			// a null map fails here with a NullPointerException.
			this.matchedTypes.putAll(matchedTypesMap);
			this.stereotype = stereotype;
			// Stored by reference, so later changes to the caller's list show up in this component
			// and in its equality.
			this.overlapWarnings = overlapWarnings;
			this.redundantIncludePatterns = redundantIncludePatterns;
			this.numberOfMatches = numberOfMatches;
		}

		/**
		 * The tree must stay free of cycles, because getSubComponentsRecursively, equals and
		 * hashCode all descend through subComponents without tracking visited nodes.
		 */
		public void addSubComponent(ArchitectureComponentInfo subBlock) {
			subComponents.add(subBlock);
		}

		/**
		 * Sets the list of code mappings.
		 */
		public void setCodeMappings(List<String[]> mappings) {
			// The list is kept by reference and replaces the default empty list, so later changes
			// by the caller are visible here.
			CCSMAssert.isNotNull(mappings);
			codeMappings = mappings;
		}

		/**
		 * Getter
		 */
		public List<String[]> getCodeMappings() {
			return codeMappings;
		}

		/**
		 * Getter
		 */
		public List<String> getOverlapWarnings() {
			return overlapWarnings;
		}

		/**
		 * Set the comment
		 */
		public void setComment(String componentComment) {
			// A null argument simply clears the comment back to its default.
			comment = componentComment;
		}

		/**
		 * Getter
		 */
		public String getComment() {
			return comment;
		}

		/**
		 * Setter
		 */
		public void setSpecItemMapping(@Nullable String itemMapping) {
			// Null is allowed and clears the reference.
			specItemMapping = itemMapping;
		}

		/**
		 * Sets the matched spec item ids.
		 */
		public void setMatchedSpecItemIds(List<MelnevoIssueId> newMatchedSpecItemIds) {
			// Wraps the given list in a read-only view without copying it, so changes through the
			// caller's list still show through, and null fails with a NullPointerException.
			matchedSpecItemIds = Collections.unmodifiableList(newMatchedSpecItemIds);
		}

		public List<ArchitectureComponentInfo> getSubComponents() {
			return subComponents;
		}

		/**
		 * Compute a flat list of all subcomponents recursively.
		 */
		public List<ArchitectureComponentInfo> getSubComponentsRecursively() {
			// Direct children come first, then each child's descendants in turn, and the component
			// itself is left out. A root with A (holding A1) and B (holding B1) yields A, B, A1,
			// B1.
			List<ArchitectureComponentInfo> allComponents = new ArrayList<>(subComponents);
			for (ArchitectureComponentInfo subBlock : subComponents) {
				allComponents.addAll(subBlock.getSubComponentsRecursively());
			}
			return allComponents;
		}

		public Map<String, String> getMatchedTypes() {
			return matchedTypes;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}
			ArchitectureComponentInfo that = (ArchitectureComponentInfo) o;

			// Code mappings are arrays, whose own equals compares identity, so they are compared
			// element by element with Arrays.equals after checking that the sizes match. The loop
			// stops at the first mismatch.
			boolean areMappingsEqual = codeMappings.size() == that.codeMappings.size();
			for (int i = 0; areMappingsEqual && i < codeMappings.size(); i++) {
				areMappingsEqual = areMappingsEqual && Arrays.equals(codeMappings.get(i), that.codeMappings.get(i));
			}

			// redundantIncludePatterns, numberOfMatches, typeSearchResults, specItemMapping and
			// matchedSpecItemIds are not compared, and subComponents is compared recursively
			// through List.equals.
			return Objects.equals(name, that.name) && Objects.equals(position, that.position)
					&& Objects.equals(dimension, that.dimension) && Objects.equals(matchedTypes, that.matchedTypes)
					&& areMappingsEqual && Objects.equals(comment, that.comment)
					&& stereotype == that.stereotype && Objects.equals(subComponents, that.subComponents)
					&& Objects.equals(overlapWarnings, that.overlapWarnings);
		}

		@Override
		public int hashCode() {
			// deepHashCode hashes the contents of each mapping array, which keeps the hash
			// consistent with the Arrays.equals comparison in equals.
			return Objects.hash(name, position, dimension, matchedTypes, Arrays.deepHashCode(codeMappings.toArray()), comment, stereotype,
					subComponents, overlapWarnings);
		}

		/**
		 * Creates the pair list on the first call, so the field stays null for a component that
		 * never had a type added.
		 */
		public void addTypeToSearchResults(String matchedType, String pattern) {
			if (typeSearchResults == null) {
				typeSearchResults = new PairList<>();
			}
			typeSearchResults.add(matchedType, pattern);
		}

	}

	/**
	 * Information about a policy in the code.
	 */
	@ExportToTypeScript
	@IndexValueClass
	public static class DependencyPolicyInfo implements Serializable {

		/** Serialization id. */
		private static final long serialVersionUID = 1;

		/**
		 * These names are shared by the policy field annotations and the creator parameters.
		 */
		private static final String TO_PROPERTY = "to";
		private static final String FROM_PROPERTY = "from";
		private static final String POLICY_TYPE_PROPERTY = "policyType";
		private static final String POINTS_PROPERTY = "points";
		private static final String ASSESSMENT_TYPE_PROPERTY = "assessmentType";

		/** The name of the component the policy starts from. */
		@JsonProperty(FROM_PROPERTY)
		private final String from;

		/** The name of the component the policy points to. */
		@JsonProperty(TO_PROPERTY)
		private final String to;

		/** The points defining the arrow. */
		@JsonProperty(POINTS_PROPERTY)
		private final List<Point> points;

		/**
		 * The type of the policy.
		 */
		@JsonProperty(POLICY_TYPE_PROPERTY)
		private final @Nullable EPolicyType policyType;

		/** The assessment type of the policy. */
		@JsonProperty(ASSESSMENT_TYPE_PROPERTY)
		private final @Nullable EAssessmentType assessmentType;

		/** All dependencies declared in the source code. */
		@JsonProperty("dependencies")
		private final List<TypeDependencyInfo> dependencies = new ArrayList<>();

		/** Tolerated dependencies. */
		@JsonProperty("toleratedDependencies")
		private final Collection<TypeDependencyInfo> toleratedDependencies = new ArrayList<>();

		/**
		 * Policy type and assessment type may be null, and the points list is kept by reference
		 * rather than copied.
		 */
		@JsonCreator
		public DependencyPolicyInfo(@JsonProperty(FROM_PROPERTY) String from,
				@JsonProperty(TO_PROPERTY) String to,
				@JsonProperty(POLICY_TYPE_PROPERTY) EPolicyType policyType,
				@JsonProperty(ASSESSMENT_TYPE_PROPERTY) EAssessmentType assessmentType,
				@JsonProperty(POINTS_PROPERTY) List<Point> points) {

			CCSMAssert.isNotNull(from);
			CCSMAssert.isNotNull(to);
			CCSMAssert.isNotNull(points);
			this.from = from;
			this.to = to;
			this.policyType = policyType;
			this.assessmentType = assessmentType;
			this.points = points;
		}

		/**
		 * Nothing checks for duplicates, so the same dependency added twice is counted twice as a
		 * violation of an INVALID policy.
		 */
		public void addDependency(TypeDependencyInfo dependency) {
			dependencies.add(dependency);
		}

		/** Getter. */
		public EAssessmentType getAssessmentType() {
			// May return null, which getViolationCount treats like any non-INVALID type.
			return assessmentType;
		}

		/**
		 * Getter
		 */
		public EPolicyType getPolicyType() {
			return policyType;
		}

		/**
		 * Getter
		 */
		public String getFrom() {
			return from;
		}

		/**
		 * Getter
		 */
		public String getTo() {
			return to;
		}

		/** Adds a dependency as tolerated dependency. */
		public void addToleratedDependency(TypeDependencyInfo dependency) {
			// getViolationCount only uses these for membership checks, so their order and any
			// duplicates do not change the count.
			toleratedDependencies.add(dependency);
		}

		/**
		 * Getter
		 */
		public List<TypeDependencyInfo> getDependencies() {
			// Read-only view, so the stored list changes only through addDependency and
			// addFindingIdToDependency.
			return CollectionUtils.asUnmodifiable(dependencies);
		}

		/** Set the finding id for the provided dependency. */
		public void addFindingIdToDependency(TypeDependencyInfo dependency, String findingId) {
			// indexOf calls equals on the given dependency, so only the first equal entry is
			// replaced. Once an entry has been replaced, a plain dependency no longer matches it
			// because of the class check, and a second call becomes a no-op.
			int index = dependencies.indexOf(dependency);
			if (index == -1) {
				return;
			}
			// The replacement keeps the endpoints and paths of the original and adds the finding
			// id.
			dependencies.set(index, new TypeDependencyInfoWithFindings(dependency, findingId));
		}


		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}
			DependencyPolicyInfo that = (DependencyPolicyInfo) o;
			// Unlike the component and constraint equality, every field of the policy takes part
			// here, including both dependency collections.
			return Objects.equals(from, that.from) &&
					Objects.equals(to, that.to) &&
					Objects.equals(points, that.points) &&
					policyType == that.policyType && assessmentType == that.assessmentType &&
					Objects.equals(dependencies, that.dependencies) &&
					Objects.equals(toleratedDependencies, that.toleratedDependencies);
		}

		@Override
		public int hashCode() {
			return Objects.hash(from, to, points, policyType, assessmentType, dependencies, toleratedDependencies);
		}
	}

	/**
	 * A dependency between two types.
	 */
	@IndexValueClass
	public static class TypeDependencyInfo implements Serializable {

		/** Serialization id. */
		private static final long serialVersionUID = 1;

		/**
		 * These are protected so the subclass with a finding id can use the same names for its
		 * creator parameters.
		 */
		protected static final String TO_PROPERTY = "to";
		protected static final String FROM_PROPERTY = "from";
		protected static final String TO_PATH_PROPERTY = "toPath";
		protected static final String FROM_PATH_PROPERTY = "fromPath";

		/** The from dependency. */
		@JsonProperty(FROM_PROPERTY)
		private final String from;

		/** The to dependency. */
		@JsonProperty(TO_PROPERTY)
		private final String to;

		/** The from path in the project. */
		@JsonProperty(FROM_PATH_PROPERTY)
		private final String fromPath;

		/** The to path in the project. */
		@JsonProperty(TO_PATH_PROPERTY)
		private final String toPath;

		/**
		 * Only the type names are asserted, and a missing path falls back to the matching name
		 * below.
		 */
		@JsonCreator
		public TypeDependencyInfo(@JsonProperty(FROM_PROPERTY) String from,
				@JsonProperty(TO_PROPERTY) String to,
				@JsonProperty(FROM_PATH_PROPERTY) String fromPath,
				@JsonProperty(TO_PATH_PROPERTY) String toPath) {

			CCSMAssert.isNotNull(from);
			CCSMAssert.isNotNull(to);
			this.from = from;
			this.to = to;
			// Missing paths default to the from and to values.
			this.fromPath = Optional.ofNullable(fromPath).orElse(from);
			// For example, from a.B with a null fromPath stores a.B as fromPath as well, so
			// toString and equals always see non-null paths.
			this.toPath = Optional.ofNullable(toPath).orElse(to);
		}

		/**
		 * Getter
		 */
		public String getTo() {
			return to;
		}

		/**
		 * Getter
		 */
		public String getFrom() {
			return from;
		}

		@Override
		public String toString() {
			// Produces text such as a.B -> c.D (src/B.java -> src/D.java).
			return from + " -> " + to + " (" + fromPath + " -> " + toPath + ")";
		}

		/**
		 * The getClass check means a TypeDependencyInfoWithFindings never equals a plain
		 * TypeDependencyInfo, even when from, to and both paths match.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}
			TypeDependencyInfo that = (TypeDependencyInfo) o;
			return Objects.equals(from, that.from) &&
					Objects.equals(to, that.to) &&
					Objects.equals(fromPath, that.fromPath) &&
					Objects.equals(toPath, that.toPath);
		}

		@Override
		public int hashCode() {
			return Objects.hash(from, to, fromPath, toPath);
		}
	}

	/** A type dependency with an attached finding id. */
	@ExportToTypeScript
	@IndexValueClass
	public static class TypeDependencyInfoWithFindings extends TypeDependencyInfo {

		/**
		 * Serialization id of this subclass.
		 */
		private static final long serialVersionUID = 1;

		/**
		 * Serialized name of the finding id, used by the field and the creator parameter.
		 */
		private static final String FINDING_ID_PROPERTY = "findingId";

		/** The finding id of the dependency finding. */
		@JsonProperty(FINDING_ID_PROPERTY)
		private String findingId;

		/**
		 * Can read the parent's private fields directly because both classes are nested in the
		 * same outer class.
		 */
		public TypeDependencyInfoWithFindings(TypeDependencyInfo parent, String id) {
			this(parent.from, parent.to, parent.fromPath, parent.toPath, id);
		}

		@JsonCreator
		public TypeDependencyInfoWithFindings(@JsonProperty(FROM_PROPERTY) String from,
				@JsonProperty(TO_PROPERTY) String to,
				@JsonProperty(FROM_PATH_PROPERTY) String fromPath,
				@JsonProperty(TO_PATH_PROPERTY) String toPath,
				@JsonProperty(FINDING_ID_PROPERTY) String findingId) {
			super(from, to, fromPath, toPath);

			// The finding id is asserted non-null only after the superclass has checked from and
			// to.
			CCSMAssert.isNotNull(findingId);
			this.findingId = findingId;
		}

		/**
		 * Only the finding id and the class are compared, so two dependencies with the same
		 * finding id are equal even when their endpoints or paths differ.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}
			TypeDependencyInfoWithFindings that = (TypeDependencyInfoWithFindings) o;
			return Objects.equals(findingId, that.findingId);
		}

		@Override
		public int hashCode() {
			// Hashes only the finding id, which matches the fields that equals compares.
			return Objects.hash(findingId);
		}
	}

	/**
	 * Compares fileBased but not legacyCodeMapping or structureOnly, so two assessments that
	 * differ only in those flags are equal.
	 */
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other == null || getClass() != other.getClass()) {
			return false;
		}
		ArchitectureAssessmentInfo that = (ArchitectureAssessmentInfo) other;
		return fileBased == that.fileBased &&
				Objects.equals(root, that.root) &&
				Objects.equals(creationModificationInfo, that.creationModificationInfo) &&
				Objects.equals(orphans, that.orphans) &&
				Objects.equals(policies, that.policies) &&
				findingCreation == that.findingCreation &&
				Objects.equals(scopeIncludePattern, that.scopeIncludePattern) &&
				Objects.equals(scopeExcludePattern, that.scopeExcludePattern) &&
				Objects.equals(constraints, that.constraints) &&
				Objects.equals(unsupportedLanguages, that.unsupportedLanguages);
	}

	@Override
	public int hashCode() {
		// Hashes the same fields that equals compares, so equal assessments hash alike.
		return Objects.hash(root, creationModificationInfo, orphans, policies, fileBased, findingCreation,
				scopeIncludePattern, scopeExcludePattern, constraints, unsupportedLanguages);
	}
}
