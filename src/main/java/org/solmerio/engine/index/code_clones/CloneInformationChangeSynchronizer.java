/*
 * Collects the uniform paths whose clone results may have changed and stores them in the
 * pre-change index, each stamped with the scheduling commit's timestamp. The shared set
 * changedPaths is filled in three passes inside execute: first the added or changed content
 * elements, then every file of a clone class that had a clone in any added, changed or deleted
 * file, then every file reported by a new clone detection over the added or changed files. Only
 * paths still present in the content index are written, and entries for deleted content keys are
 * removed last. The set is not cleared in this class.
 */
package org.solmerio.engine.index.code_clones;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.core.pattern.PatternList;
import org.solmerio.engine.index.code_clones.core.Clone;
import org.solmerio.engine.index.code_clones.core.CloneClass;
import org.solmerio.engine.index.code_clones.detection.CloneDetector;
import org.solmerio.engine.index.code_clones.report.ICloneClassReporter;
import org.solmerio.engine.index.code_clones.report.SizeFilteringCollectingCloneClassReporter;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CloneClassInfo;
import org.solmerio.engine.index.shared.CloneInfo;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Change clone analysis synchronization step: Uses the canonical clone indices to determine the files that need to be
 * scanned for clones after one or multiple commits. The resulting index can then be used to retrieve the changed clones
 * only.
 */
public class CloneInformationChangeSynchronizer extends AnalysisStepBase {

    /**
     * The index storing the timestamps of the paths that need to be rescanned.
     */
    @IndexAccess(value = EIndexAccessMode.READ_WRITE)
    private CloneInformationPreChangeIndex cloneInformationChangeIndex;

    /**
     * Passed as the length argument of CloneDetector.reportClones, together with allowGaps.
     */
    @StepParameter("min-clone-length")
    private int cloneLength;

    /**
     * Handed to the constructor of the reporter superclass in addFilesWithClonesToChangedFiles.
     */
    @StepParameter("clone-class-size-limit")
    private int cloneClassSizeLimit;

    @StepParameter("allow-gaps")
    private boolean allowGaps = false;


    @IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
    private TokenElementIndex contentIndex;

    @DeltaSource(value = TokenElementIndex.class, indexName = "content")
    private KeyDelta contentDelta;

    @IndexAccess(value = EIndexAccessMode.READ_WRITE)
    private CloneListIndex cloneListIndex;

    @IndexAccess(value = EIndexAccessMode.READ_WRITE)
    private CloneClassIndex cloneClassIndex;

    @IndexAccess(EIndexAccessMode.READ_ONLY)
    private CloneChunkByPathIndex byPathChunkIndex;
    @IndexAccess(EIndexAccessMode.READ_ONLY)
    private CloneChunkByHashIndex byHashChunkIndex;

    private final Set<String> changedPaths = new HashSet<>();

    @StepParameter(value = "ignored-pattern", optional = true)
    private final List<String> ignoredUniformPathPatterns = new ArrayList<>();

    /** {@inheritDoc} */
    @Override
    public void execute() throws StorageException {

        PatternList compiledIgnoredUniformPathPatterns = CloneAnalysisUtils
                .compileUniformPathPatterns(ignoredUniformPathPatterns);

        for (TokenElementInfo element : contentIndex
                .getValues(contentDelta.getAddedOrChangedKeysAsStrings())) {
            // An architecture file is taken even when it matches an ignored pattern, because
            // either condition is enough.
            if (CloneAnalysisUtils.isNonIgnoredElement(element, compiledIgnoredUniformPathPatterns)
                    || ArchitectureDefinition.isArchitectureFile(element.getUniformPath())) {
                changedPaths.add(element.getUniformPath());
            }
        }

        // Runs before detection, while the clone list and clone class indices still hold the clone
        // classes found before this change.
        addFilesOfChangedCloneClasses();

        addFilesWithClonesToChangedFiles();

        persistChangedPaths();

        if (!contentDelta.getDeletedKeys().isEmpty()) {
            // Runs after persisting, so deleted keys are left without a timestamp entry.
            cloneInformationChangeIndex.removeValues(contentDelta.getDeletedKeysAsStrings());
        }
    }

    // adds files where a clone class has been removed or changed
    private void addFilesOfChangedCloneClasses() throws StorageException {

        List<String> filesFromDelta = new ArrayList<>();
        filesFromDelta.addAll(contentDelta.getAddedOrChangedKeysAsStrings());
        // Deleted files count too, so a clone class that lost a clone in a removed file still
        // marks the files of its other clones.
        filesFromDelta.addAll(contentDelta.getDeletedKeysAsStrings());

        Set<String> cloneClassIds = new HashSet<>();
        for (ArrayList<CloneInfo> cloneInfos : cloneListIndex.getCloneLists(filesFromDelta)) {
            // A file with no recorded clones yields null and is skipped.
            if (cloneInfos == null) {
                continue;
            }
            for (CloneInfo cloneInfo : cloneInfos) {
                cloneClassIds.add(cloneInfo.getCloneClassId());
            }
        }

        ArrayList<String> cloneClassIdList = new ArrayList<>(cloneClassIds);
        for (CloneClassInfo cloneClass : cloneClassIndex.getValues(cloneClassIdList)) {
            if (cloneClass == null) {
                continue;
            }
            for (CloneInfo clone : cloneClass.getClones()) {
                changedPaths.add(clone.getUniformPath());
            }
        }
        // Every collected id is removed from the clone class index, including ids whose class
        // lookup returned null.
        cloneClassIndex.removeValues(cloneClassIdList);
    }

    // adds files for clones that are new or changed
    private void addFilesWithClonesToChangedFiles() throws StorageException {
        // Each reported clone class adds the path of each of its clones. Any filtering by size is
        // left to the superclass.
        ICloneClassReporter cloneClassReporter = new SizeFilteringCollectingCloneClassReporter(cloneClassSizeLimit) {
            @Override
            public void report(CloneClass cloneClass) {
                for (Clone clone : cloneClass.getClones()) {
                    changedPaths.add(clone.getUniformPath());
                }
            }
        };

        CloneDetector cloneDetector = new CloneDetector(byPathChunkIndex, byHashChunkIndex);
        cloneDetector.reportClones(contentDelta.getAddedOrChangedKeysAsStrings(), cloneClassReporter, cloneLength,
                allowGaps);
    }

    private void persistChangedPaths() throws StorageException {
        PairList<String, Long> values = new PairList<>();
        // Keeps only changed paths the content index still contains. For example, a deleted file
        // found through a clone class in an earlier pass is not stamped.
        for (String path : contentIndex.getContainedKeys(new ArrayList<>(changedPaths))) {
            values.add(path, getSchedulingCommit().getTimestamp());
        }

        // Skips the index write when nothing is left after filtering.
        if (!values.isEmpty()) {
            cloneInformationChangeIndex.setValues(values);
        }
    }
}
