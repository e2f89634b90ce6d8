package org.solmerio.engine.index.resource.reparsing_dependency;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.element_details.HiddenTokenElementDetail;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * {@link AnalysisStepBase} which computes the transitive closure of files that
 * depend on changed or deleted files via preprocessor includes and stores it in
 * the {@link ReparseRequiredIndex}.
 */
public class PreprocessorIncludeReparseTrigger extends AnalysisStepBase {

    /**
     * The {@link ELanguage}s for which preprocessor include dependencies are
     * tracked.
     */
    public static final Set<ELanguage> RELEVANT_LANGUAGES = EnumSet.of(ELanguage.CPP, ELanguage.C,
            ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP);

    /** The {@link KeyDelta} of/for the {@link BasicTokenElementIndex} */
    @DeltaSource(BasicTokenElementIndex.class)
    private KeyDelta basicContentIndexDelta;

    /**
     * Used to look up the {@link HiddenTokenElementDetail} of paths, so that
     * hidden paths are not scheduled for reparsing.
     */
    @IndexAccess(EIndexAccessMode.READ_ONLY)
    private BasicTokenElementIndex basicContentIndex;

    /**
     * The inverse dependency indices of all parent revisions. For a dependency
     * target key, they contain the uniform paths of all files including it.
     */
    @IndexAccess(value = EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY, indexName = PreprocessorIncludeReparsingDependencyIndex.INVERSE_INDEX_NAME)
    private List<PreprocessorIncludeReparsingDependencyIndex> inverseReparsingDependencyIndices;

    /** The index containing the file paths to be reparsed. */
    @IndexAccess(EIndexAccessMode.READ_WRITE)
    private ReparseRequiredIndex reparseRequiredIndex;

    @Override
    public void execute() throws StorageException {
        // Deleted and added/changed paths both seed the search, but neither is stored as an
        // additional reparse path (see the removals below).
        List<String> deletedUniformPaths = basicContentIndexDelta.getDeletedKeysAsStrings();
        List<String> addedOrChangedUniformPaths = basicContentIndexDelta.getAddedOrChangedKeysAsStrings();

        // A set, because the same includer can be found through several targets or parent
        // revisions.
        Set<String> additionalUniformPathsToBeReparsed = new HashSet<>();

        // Files including a deleted file have to be reparsed as well
        additionalUniformPathsToBeReparsed.addAll(determineDirectlyDependentUniformPaths(deletedUniformPaths));

        // Files including an added or changed file must be reparsed, because what they include may
        // now differ.
        additionalUniformPathsToBeReparsed.addAll(determineDirectlyDependentUniformPaths(addedOrChangedUniformPaths));

        // Also include all indirectly dependent paths
        additionalUniformPathsToBeReparsed.addAll(determineTransitiveDependencyHull(additionalUniformPathsToBeReparsed));

        // Paths which are deleted or added/changed anyway need no additional
        // reparsing
        CollectionUtils.removeAll(additionalUniformPathsToBeReparsed, deletedUniformPaths);
        // The removals run only after the closure is built, so changed files still pass
        // dependencies on to the files that include them.
        CollectionUtils.removeAll(additionalUniformPathsToBeReparsed, addedOrChangedUniformPaths);
        // Runs last, so hidden elements are looked up only for the paths that remain.
        removeAllHiddenPaths(additionalUniformPathsToBeReparsed);

        // An empty set adds no entries for this commit.
        reparseRequiredIndex.storeAdditionalUniformPathsForReparsing(getSchedulingCommit(),
                additionalUniformPathsToBeReparsed);
    }

    /**
     * Removes all paths from the given set whose element is marked with a
     * {@link HiddenTokenElementDetail}.
     */
    private void removeAllHiddenPaths(Set<String> additionalUniformPathsToBeReparsed) throws StorageException {
        Map<String, BasicTokenElementInfo> elements = basicContentIndex.getTokenElementsByPath(additionalUniformPathsToBeReparsed);

        for (Map.Entry<String, BasicTokenElementInfo> entry : elements.entrySet()) {
            if (entry.getValue().getFirstDetailOfType(HiddenTokenElementDetail.class).isPresent()) {
                additionalUniformPathsToBeReparsed.remove(entry.getKey());
            }
        }
    }

    /**
     * Determines the {@link Set} of all uniform paths that directly include one
     * of the given uniform paths. The result is empty if nothing depends on the
     * given paths.
     */
    private Set<String> determineDirectlyDependentUniformPaths(Collection<String> uniformPaths) throws StorageException {
        // Keys are last path segments only, so "src/a/util.h" and "lib/util.h" both query
        // "util.h". Includers of either file are returned, which may be more files than strictly
        // needed.
        List<String> indexKeys = CollectionUtils.map(uniformPaths,
                PreprocessorIncludeReparsingDependencyIndex::buildDependencyTargetStorageKeyForUniformPath);

        Set<String> dependentUniformPaths = new HashSet<>();

        // Fetched from all parent revisions
        for (PreprocessorIncludeReparsingDependencyIndex inverseIndex : inverseReparsingDependencyIndices) {
            // Every parent revision is queried, so an include edge known in any parent leads to a
            // reparse.
            List<ArrayList<String>> indexResults = inverseIndex.getValues(indexKeys);
            for (List<String> indexValue : indexResults) {
                // A key with no entry in this parent yields null and contributes nothing.
                if (indexValue == null) {
                    continue;
                }

                dependentUniformPaths.addAll(indexValue);
            }
        }

        return dependentUniformPaths;
    }

    /**
     * Determines the transitive dependency hull of the given
     * {@link Set} of uniform paths represented as {@link String}s.
     * The given uniform paths are included in the result.
     *
     * Note that this uses the
     * {@link PreprocessorIncludeReparsingDependencyIndex#INVERSE_INDEX_NAME}
     * for retrieving directly dependent uniform paths given the current input
     * set of uniform paths.
     */
    private Set<String> determineTransitiveDependencyHull(Set<String> seedUniformPaths) throws StorageException {
        // The seed paths are part of the result.
        Set<String> transitiveHull = new HashSet<>(seedUniformPaths);

        Set<String> currentStep = new HashSet<>(seedUniformPaths);
        // Ends when a round finds no new paths. Each round queries only the paths found in the
        // previous round.
        while (!currentStep.isEmpty()) {
            Set<String> nextDirectlyDependentPaths = determineDirectlyDependentUniformPaths(currentStep);
            // Dropping already-known paths makes include cycles terminate. With a.h including b.h
            // and b.h including a.h, the second round finds only known paths.
            nextDirectlyDependentPaths.removeAll(transitiveHull);

            currentStep = nextDirectlyDependentPaths;
            transitiveHull.addAll(nextDirectlyDependentPaths);
        }
        return transitiveHull;
    }
}
