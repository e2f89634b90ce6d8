package org.solmerio.engine.index.resource.reparsing_dependency;

import org.solmerio.engine.index.dependencies.DependencyIndexBase;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Dependency index for preprocessor include dependencies, used by the
 * {@link PreprocessorIncludeReparseTrigger}. Dependency targets are stored by
 * their last path segment only.
 */
@Index(name = "(dynamic)",
        options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class PreprocessorIncludeReparsingDependencyIndex extends DependencyIndexBase {

    /** Name of the {@link PreprocessorIncludeReparsingDependencyIndex}. */
    public static final String INDEX_NAME = "reparsing-dependency";

    /** Name of the inverse {@link PreprocessorIncludeReparsingDependencyIndex}. */
    public static final String INVERSE_INDEX_NAME = "inverse-reparsing-dependency";

    /** Constructor. */
    public PreprocessorIncludeReparsingDependencyIndex(IStore store) {
        super(store);
    }

    /**
     * Builds the storage key for an include name, which is its last path
     * segment after normalizing the separators.
     */
    public static String buildDependencyTargetStorageKeyForIncludeName(String sanitizedIncludeName) {
        String includeNameWithUnixSeparators = FileSystemUtils.normalizeSeparatorsPlatformIndependently(sanitizedIncludeName);
        return FileSystemUtils.getLastPathSegment(includeNameWithUnixSeparators);
    }

    /**
     * Builds the storage key for a uniform path, which is its last path
     * segment.
     */
    public static String buildDependencyTargetStorageKeyForUniformPath(String uniformPath) {
        // Must produce the same key form as buildDependencyTargetStorageKeyForIncludeName.
        // Otherwise lookups in the inverse index from a uniform path find nothing.
        return FileSystemUtils.getLastPathSegment(uniformPath);
    }
}
