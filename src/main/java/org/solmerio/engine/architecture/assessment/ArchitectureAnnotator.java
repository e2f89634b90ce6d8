package org.solmerio.engine.architecture.assessment;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.architecture.assessment.shared.Dependency;
import org.solmerio.engine.architecture.assessment.shared.TypeDependency;
import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.architecture.scope.ComponentNode;
import org.solmerio.engine.architecture.scope.DependencyPolicy;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Wrapper for {@link ArchitectureAssessor} that adds the results of the assessment to the
 * {@link ArchitectureDefinition}.
 */
public class ArchitectureAnnotator {

	/** Logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Architecture to annotate */
	private final ArchitectureDefinition architecture;

	/** Assessor to use */
	private final ArchitectureAssessor assessor;

	/**
	 * Constructor
	 * 
	 * @param architecture
	 *            The architecture that should be annotated with data.
	 * @param scope
	 *            given as map of leafs (represented as map of its depenencies (as list of {@link String} with their
	 *            origin {@link ElementLocation}).
	 */
	public ArchitectureAnnotator(ArchitectureDefinition architecture, Map<String, ListMap<String, ElementLocation>> scope) {
		// Passes no pattern matching cache, so every pattern match is computed fresh.
		this(architecture, scope, null);
	}

    /**
     * Constructor, accepts a pattern matching cache. If {@code null}, no cache is used.
     */
    public ArchitectureAnnotator(ArchitectureDefinition architecture,
                                 Map<String, ListMap<String, ElementLocation>> scope, @Nullable PatternMatchingCache patternMatchingCache) {
        this.architecture = architecture;

        /*
         * First, strip away the information about the LOC in the source code
         */
        SetMap<String, String> typeDependencies = new SetMap<>();
        // Only the dependency target names are kept and their source locations are dropped.
        // Because a SetMap is used, a target listed several times for one leaf is stored once.
        for (Map.Entry<String, ListMap<String, ElementLocation>> entry : scope.entrySet()) {
            String leaf = entry.getKey();
            ListMap<String, ElementLocation> dependencies = entry.getValue();
            typeDependencies.addAll(leaf, dependencies.getKeys());
        }

        assessor = new ArchitectureAssessor(architecture, typeDependencies, patternMatchingCache);
    }

    /** Returns the assessor. */
	public ArchitectureAssessor getAssessor() {
		return assessor;
	}

	/**
	 * Inserts the given component to type mappings and the type to file mapping into the given architecture.
     *
	 * @param typeToFilesLookup
	 *            A map from matched types to all files that define it. Used to warn about types which are defined in
	 *            multiple files.
	 */
	public void annotateArchitectureWithResult(ListMap<String, String> typeToFilesLookup) throws SolmeRioException {
        // Matched types are replaced on every component, not merged with earlier results.
        for (ComponentNode component : architecture.getAllComponents()) {
            component.setMatchedTypes(assessor.getMappedTypes(component));
        }
        architecture.setOrphans(assessor.getUnmatchedTypes());

        ListMap<String, String> componentOverlapWarnings = assessor.getComponentOverlapWarnings();
        // This adds entries to componentOverlapWarnings in place, so it must run before the list
        // is handed to the architecture.
        checkForTypesDefinedInMultipleFiles(typeToFilesLookup, componentOverlapWarnings);
        architecture.setComponentOverlapWarnings(componentOverlapWarnings);

        architecture.setRedundantIncludePatterns(assessor.getRedundantIncludePatterns());
        architecture.setNumberOfMatches(assessor.getNumberOfMatches());
        insertDependenciesToArchitecture(assessor.getAllDependencies());
	}

    private void checkForTypesDefinedInMultipleFiles(ListMap<String, String> typeToFilesLookup,
                                                     ListMap<String, String> componentOverlapWarnings) {
        Set<String> componentWithTypeClashes = new HashSet<>();

        for (String type : typeToFilesLookup.getKeys()) {
            List<String> files = typeToFilesLookup.getCollectionOrEmpty(type);
            if (files.size() > 1) {
                handleTypeDefinedInMultipleFiles(componentWithTypeClashes, type, files);
            }
        }

        // One warning per component, no matter how many clashing types that component matched; the
        // set removes repeats.
        componentWithTypeClashes.forEach(component ->
                componentOverlapWarnings.add(component,
                        "Component matched type(s) which exists multiple times. See worker/service log for details."));
    }

    private void handleTypeDefinedInMultipleFiles(Set<String> componentWithTypeClashes, String type, List<String> files) {
        // If any defining file is not Java, the whole type is skipped. files holds at least two
        // entries here, so allMatch is never decided on an empty stream.
        if (!files.stream().allMatch(file -> ELanguage.fromPath(file) == ELanguage.JAVA)) {
            // only types defined exclusively in Java files are checked
            return;
        }

        // In a file-based architecture, components are mapped by file path rather than type name,
        // so each defining file is looked up. The same message is logged once for every file that
        // has a mapped component.
        if (architecture.isFileBased()) {
            for (String file : files) {
                ComponentNode component = assessor.getMappedComponentForType(file);
                if (component != null) {
                    componentWithTypeClashes.add(component.getId());
                    LOGGER.warn(architecture.getName() + ": Type " + type + " is defined in multiple files: "
                            + StringUtils.concat(files, ", "));
                }
            }
        } else {
            ComponentNode component = assessor.getMappedComponentForType(type);
            if (component != null) {
                componentWithTypeClashes.add(component.getId());
                LOGGER.warn(architecture.getName() + ": Type " + type + " is defined in multiple files: "
                        + StringUtils.concat(files, ", "));
            }
        }
    }

    /**
	 * Generates a {@link DependencyPolicy} for each {@link Dependency} and adds the {@link TypeDependency} to it.
	 */
	private static void insertDependenciesToArchitecture(List<Dependency> dependencies) throws SolmeRioException {
		for (Dependency dependency : dependencies) {
			insert(dependency);
		}
	}

	/** Inserts a new policy for the given dependency and attaches it to the components. */
	private static void insert(Dependency dependency) throws SolmeRioException {
		ComponentNode source = dependency.getSource();
		ComponentNode target = dependency.getTarget();

		// An existing policy is reused, so all dependencies between the same source and target
		// collect their type dependencies on one policy.
		DependencyPolicy policy = source.getPolicyTo(target);
		if (policy == null) {
			policy = new DependencyPolicy(source, target, dependency.getType(), null);
			// Registering makes the new policy visible to later getPolicyTo calls for the same
			// pair, so no duplicate is created.
			policy.registerWithComponents();
		}

		for (TypeDependency typeDependency : dependency.getTypeDependencies()) {
			policy.addTypeDependency(typeDependency);
		}
	}

}
