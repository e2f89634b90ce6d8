package org.solmerio.engine.index.resource.reparsing_dependency;

import eu.galriro.check.framework.preprocessor.c.IncludeDirective;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.dependencies.DependencyIndexBase;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * {@link AnalysisStepBase} which keeps the preprocessor include reparsing
 * dependency index and its inverse index up to date with the changes in the
 * {@link BasicTokenElementIndex}.
 */
public class PreprocessorIncludeReparsingDepedencyIndexSynchronizer extends AnalysisStepBase {

    /** Provides the text and language of added or changed elements. */
    @IndexAccess(EIndexAccessMode.READ_ONLY)
    private BasicTokenElementIndex basicTokenElementIndex;

    /** The {@link KeyDelta} of/for the {@link BasicTokenElementIndex} revision */
    @DeltaSource(BasicTokenElementIndex.class)
    private KeyDelta basicContentIndexDelta;

    @IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = PreprocessorIncludeReparsingDependencyIndex.INDEX_NAME)
    private PreprocessorIncludeReparsingDependencyIndex reparsingDependencyIndex;

    /**
     * The inverse dependency index. For a dependency target key, it contains the
     * uniform paths of all files including it.
     */
    @IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = PreprocessorIncludeReparsingDependencyIndex.INVERSE_INDEX_NAME)
    private PreprocessorIncludeReparsingDependencyIndex inverseReparsingDependencyIndex;

    @Override
    public void execute() throws StorageException {
        // Deletions are handled first, then added or changed paths.
        handleDeletedUniformPaths(basicContentIndexDelta.getDeletedKeysAsStrings());
        handleAddedOrChangedPaths(basicContentIndexDelta.getAddedOrChangedKeysAsStrings());
    }

    /**
     * Removes the dependency targets from the given paths to reflect that their
     * source files were removed in this commit. Also removes the given source
     * files from their dependency target files.
     */
    private void handleDeletedUniformPaths(List<String> deletedUniformPaths) throws StorageException {
        // Called before removeValues below, while the forward entries of the deleted paths still
        // exist.
        DependencyIndexBase.removeInverseDependencies(reparsingDependencyIndex, inverseReparsingDependencyIndex, deletedUniformPaths);

        // Remove all values in this context to reflect that the given
        // path is deleted and can thus have no direct dependencies
        reparsingDependencyIndex.removeValues(deletedUniformPaths);
    }

    /**
     * Updates the dependency targets from the given paths to reflect the
     * current {@link IncludeDirective}s in this commit. Also updates the
     * inverse dependency index accordingly. Note that the given paths may also
     * be added, not only modified.
     */
    private void handleAddedOrChangedPaths(List<String> addedOrChangedUniformPaths) throws StorageException {
        PairList<String, ArrayList<String>> updatedValues = computeUpdatedValues(addedOrChangedUniformPaths);

        reparsingDependencyIndex.setValues(updatedValues);
        DependencyIndexBase.updateInverseDependencyIndex(inverseReparsingDependencyIndex, updatedValues, null);
    }

    private PairList<String, ArrayList<String>> computeUpdatedValues(List<String> addedOrChangedUniformPaths)
            throws StorageException {
        // The capacity is an upper bound, because elements in other languages add no entry.
        PairList<String, ArrayList<String>> result = new PairList<>(addedOrChangedUniformPaths.size());

        List<BasicTokenElementInfo> basicElements = basicTokenElementIndex.getTokenElements(addedOrChangedUniformPaths);
        for (BasicTokenElementInfo basicElement : basicElements) {
            ELanguage language = basicElement.getLanguage();

            // Only languages with preprocessor includes are relevant
            if (!PreprocessorIncludeReparseTrigger.RELEVANT_LANGUAGES.contains(language)) {
                continue;
            }

            // The element text is scanned again in its own language to find the include
            // directives.
            List<IToken> tokens = ScannerUtils.getTokens(basicElement.getText(), language,
                    basicElement.getUniformPath());

            // Build a (possibly empty) ArrayList for all include dependency
            // targets of the source file.
            List<String> includedPaths = IncludeDirective.createFromTokens(tokens).stream().map(IncludeDirective::getIncludedFilePath)
                    // Skip includes without a file path
                    .filter(Objects::nonNull).toList();

            ArrayList<String> includeDependencyTargets = new ArrayList<>(CollectionUtils.map(includedPaths,
                    PreprocessorIncludeReparsingDependencyIndex::buildDependencyTargetStorageKeyForIncludeName));

            // An empty list is still added, so a file whose includes were all removed has its
            // previous targets replaced.
            result.add(basicElement.getUniformPath(), includeDependencyTargets);
        }

        return result;
    }
}
