package com.melnevo.index.architecture;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.solmerio.engine.architecture.assessment.shared.CodeMapping;
import org.solmerio.engine.architecture.assessment.shared.TypeDependency;
import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.architecture.scope.ComponentNode;
import org.solmerio.engine.architecture.scope.DependencyPolicy;
import org.solmerio.engine.commons.architecture.EAssessmentType;
import org.solmerio.engine.commons.architecture.EPolicyType;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.dependencies.TypeDependencyIndex;
import org.solmerio.engine.index.dependencies.TypeLookupEnvironmentFactory;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo.ArchitectureComponentInfo;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo.DependencyPolicyInfo;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo.TypeDependencyInfo;
import org.solmerio.lib.commons.collections.ListMap;

/** Builds the scope of an architecture assessment and converts assessed architectures to their info. */
public class ArchitectureAssessmentInfoUtils {

	/**
	 * Returns the scope the architecture is assessed on: the types in the architecture's scope with their
	 * dependencies. For a file-based architecture, types are replaced by the files defining them, and a dependency
	 * on a type defined in several files only by the files visible from the depending file.
	 */
	public static Map<String, ListMap<String, ElementLocation>> getScope(ArchitectureDefinition architecture,
			ListMap<String, String> typeToFilesLookup, TypeDependencyIndex typeDependencyIndex,
			TypeLookupEnvironmentFactory typeLookupEnvironmentFactory) throws SolmeRioException {
		Map<String, ListMap<String, ElementLocation>> typeScope = IndexBasedArchitectureAnalysis
				.buildTypeBasedScope(typeDependencyIndex);
		Map<String, ListMap<String, ElementLocation>> scope = new HashMap<>();
		for (Map.Entry<String, ListMap<String, ElementLocation>> entry : typeScope.entrySet()) {
			if (!architecture.isFileBased()) {
				if (architecture.isIncludedInScope(entry.getKey())) {
					scope.put(entry.getKey(), entry.getValue());
				}
				continue;
			}
			for (String file : typeToFilesLookup.getCollectionOrEmpty(entry.getKey())) {
				if (!architecture.isIncludedInScope(file)) {
					continue;
				}
				ListMap<String, ElementLocation> fileDependencies = scope.computeIfAbsent(file,
						key -> new ListMap<>());
				for (Map.Entry<String, List<ElementLocation>> dependency : entry.getValue().entrySet()) {
					Collection<String> targetFiles = typeLookupEnvironmentFactory.reduceToVisibleFiles(file,
							typeToFilesLookup.getCollectionOrEmpty(dependency.getKey()));
					for (String targetFile : targetFiles) {
						if (!targetFile.equals(file)) {
							fileDependencies.addAll(targetFile, dependency.getValue());
						}
					}
				}
			}
		}
		return scope;
	}

	/**
	 * Converts an annotated architecture to its assessment info: the component hierarchy with the matched types (and
	 * the files defining them), the policies with their assessed type dependencies and the orphans.
	 */
	public static ArchitectureAssessmentInfo convertToAssessmentInfo(ArchitectureDefinition architecture,
			ITypeToFileLookup typeToFileLookup) {
		ArchitectureComponentInfo root = convertComponent(architecture, architecture, typeToFileLookup);
		ArchitectureAssessmentInfo info = new ArchitectureAssessmentInfo(root, architecture.getOrphans(),
				architecture.isFileBased(), architecture.isLegacyCodeMapping(), architecture.isStructureOnly(),
				architecture.getFindingCreationType(), Collections.emptyList());
		info.setIncludeScopePattern(architecture.getScopeIncludePattern());
		info.setExcludeScopePattern(architecture.getScopeExcludePattern());
		info.setCreationModificationInfo(architecture.getCreationAndModificationInfo());
		for (ComponentNode component : architecture.getAllComponents()) {
			for (DependencyPolicy policy : component.getOutgoingPolicies()) {
				info.addPolicy(convertPolicy(policy, typeToFileLookup));
			}
		}
		return info;
	}

	/** Converts the component and its sub components. */
	private static ArchitectureComponentInfo convertComponent(ArchitectureDefinition architecture,
			ComponentNode component, ITypeToFileLookup typeToFileLookup) {
		Map<String, String> matchedTypes = new TreeMap<>();
		for (String type : component.getMatchedTypes()) {
			String file = typeToFileLookup.getFile(type);
			matchedTypes.put(type, file == null ? type : file);
		}
		String name = component.getName();
		ArchitectureComponentInfo info = new ArchitectureComponentInfo(name, new Point(component.getPosition()),
				component.getDimension(), matchedTypes, component.getStereotype(),
				new ArrayList<>(architecture.getComponentOverlapWarnings().getCollectionOrEmpty(name)),
				new ArrayList<>(architecture.getRedundantIncludePatterns().getCollectionOrEmpty(name)),
				new ArrayList<>(architecture.getNumberOfMatches().getCollectionOrEmpty(name)));
		List<String[]> codeMappings = new ArrayList<>();
		for (CodeMapping mapping : component.getCodeMappings()) {
			codeMappings.add(new String[] { mapping.getType().name().toLowerCase(), mapping.getPattern() });
		}
		info.setCodeMappings(codeMappings);
		for (ComponentNode subComponent : component.getSubComponents()) {
			info.addSubComponent(convertComponent(architecture, subComponent, typeToFileLookup));
		}
		return info;
	}

	/**
	 * Converts the policy. A policy is invalid if one of its type dependencies is, unnecessary if it allows or
	 * tolerates no dependency at all and valid otherwise. The dependencies of tolerating policies are tolerated.
	 */
	private static DependencyPolicyInfo convertPolicy(DependencyPolicy policy, ITypeToFileLookup typeToFileLookup) {
		List<TypeDependency> typeDependencies = policy.getTypeDependencies();
		EAssessmentType assessment = EAssessmentType.VALID;
		if (typeDependencies.stream().anyMatch(dependency -> dependency.getAssessment() == EAssessmentType.INVALID)) {
			assessment = EAssessmentType.INVALID;
		} else if (typeDependencies.isEmpty() && policy.getType() != EPolicyType.DENY) {
			assessment = EAssessmentType.UNNECESSARY;
		}
		DependencyPolicyInfo info = new DependencyPolicyInfo(policy.getSource().getName(),
				policy.getTarget().getName(), policy.getType(), assessment, new ArrayList<>());
		for (TypeDependency dependency : typeDependencies) {
			TypeDependencyInfo dependencyInfo = new TypeDependencyInfo(dependency.getSource(), dependency.getTarget(),
					typeToFileLookup.getFile(dependency.getSource()), typeToFileLookup.getFile(dependency.getTarget()));
			info.addDependency(dependencyInfo);
			if (policy.getType() == EPolicyType.TOLERATE) {
				info.addToleratedDependency(dependencyInfo);
			}
		}
		return info;
	}
}
