package org.solmerio.engine.index.repository;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.CommonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.pattern.PatternList;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.dependencies.abap.AbapThirdPartyPathsSynchronizer;
import org.solmerio.engine.index.resource.EExtendedResourceType;
import org.solmerio.engine.index.resource.ExtendedResourceTypeIndex;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.engine.sourcecode.pattern.EnumPatternMatcher;
import org.solmerio.engine.sourcecode.pattern.TokenTypePattern;
import org.solmerio.lib.commons.error.ExceptionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Computes the content ranges removed before analysis: whole-file exclusion by size or pattern,
 * removal of generated or foreign-language methods, and configured regex text filters.
 */
public class RepositoryContentUpdaterFilteringSupport {

    /**
     * If not empty, these patterns are used to exclude additional files from code repositories. In contrast to
     * {@link #filterPatterns}, existing content is not removed from the index, but the file is ignored for
     * future analyses.
     */
    public static final String CONTENT_EXCLUDE_PATTERN_PARAMETER = "content-exclude-pattern";

    /** Text filter pattern. If not empty, the matched part of the file content will be removed */
    public static final String TEXT_FILTER_PATTERN_PARAMETER = "text-filter-pattern";

    /**
     * Maximum file size in bytes. All files above this threshold are excluded from the analysis.
     */
    public static final String MAX_FILE_SIZE_PARAMETER = "max-file-size";

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Methods with exactly this name are removed from C# files, regardless of their class or
     * parameters.
     */
    private static final String CS_GENERATED_METHOD_NAME = "InitializeComponent";

    /**
     * If not empty, these patterns are used to exclude additional files from code repositories. In contrast to
     * {@link #filterPatterns}, existing content is not removed from the index, but the file is ignored for future
     * analyses.
     */
    @StepParameter(value = CONTENT_EXCLUDE_PATTERN_PARAMETER, optional = true)
    private final List<String> contentExcludePatterns = new ArrayList<>();

    /** See {@link #contentExcludePatterns}. */
    private PatternList compiledContentExcludePatterns;

    /**
     * Text filter patterns. If not empty, the matched part of the file content will be removed (in contrast to whole
     * file exclusion, as in {@link #contentExcludePatterns}).
     */
    @StepParameter(value = TEXT_FILTER_PATTERN_PARAMETER, optional = true)
    public final List<String> filterPatterns = new ArrayList<>();

    /** See {@link #filterPatterns}. */
    private PatternList compiledFilterPatterns;

    /**
     * Write access is needed because determineDeletions records content-excluded paths here.
     */
    @IndexAccess(EIndexAccessMode.READ_WRITE)
    public ExtendedResourceTypeIndex resourceTypeIndex;

    /**
     * Maximum file size in bytes. All files above this threshold are excluded from the analysis.
     */
    @StepParameter(value = MAX_FILE_SIZE_PARAMETER, optional = true)
    private String maximumFileSizeInput;

    /** See {@link #maximumFileSizeInput}. */
    private long maximumBytesPerFile = -1;


    /**
     * Determines all deletions for a given uniform path, textual content, and language. This method applies both
     * language-specific filtering rules and general text filtering based on configured patterns, returning a list of
     * non-overlapping {@link Deletion}s that represent the filtered ranges.
     */
    public List<Deletion> determineDeletions(String uniformPath, String textContent, ELanguage language) throws SolmeRioException {
        List<Deletion> deletions = new ArrayList<>();
        List<String> contentExcludedPaths = new ArrayList<>();
        // A wholly excluded file gets a single deletion spanning the full content. The language
        // and text filters are skipped for it.
        if (isContentExcluded(language, textContent, uniformPath)) {
            deletions.add(new Deletion(0, textContent.length(), true));
            contentExcludedPaths.add(uniformPath);
        } else {
            filterLanguageSpecificMethods(uniformPath, textContent, deletions, language);
            deletions.addAll(calculateTextExclusions(uniformPath, textContent));
        }
        // Called on every invocation, with an empty list when the file is not excluded.
        resourceTypeIndex.addResourceType(contentExcludedPaths, EExtendedResourceType.CONTENT_EXCLUDED);
        // Compaction is required because the language and text filters may produce overlapping
        // ranges.
        return Deletion.compactDeletions(deletions);
    }

    /**
     * Applies language-specific filters to <code>content</code> according to <code>language</code> and adds the resulting
     * deletions to <code>deletions</code>.
     */
    public static void filterLanguageSpecificMethods(String uniformPath, String textContent, List<Deletion> deletions, ELanguage language) {
        // Only ABAP and C# have language-specific filters. Every other language adds nothing.
        switch (language) {
            case ABAP -> filterAbapManagedDbProcedures(uniformPath, textContent, deletions);
            case CS -> filterGeneratedCsMethods(uniformPath, textContent, deletions);
            default -> {
                // Do nothing
            }
        }
    }

    private List<Deletion> calculateTextExclusions(String uniformPath, String textContent) throws SolmeRioException {
        // Compiled on the first call. Later calls reuse this list and ignore any changes to
        // filterPatterns.
        if (compiledFilterPatterns == null) {
            compiledFilterPatterns = new PatternList();
            for (String pattern : filterPatterns) {
                compiledFilterPatterns.add(CommonUtils.compilePattern(pattern));
            }
        }

        List<Deletion> deletions = new ArrayList<>();
        for (Pattern filterPattern : compiledFilterPatterns) {
            try {
                Matcher matcher = filterPattern.matcher(textContent);
                while (matcher.find()) {
                    // Matcher.end() is exclusive, which gives the half-open range the Deletion
                    // takes here.
                    deletions.add(new Deletion(matcher.start(), matcher.end(), true));
                }
            } catch (StackOverflowError e) {
                ExceptionUtils.trimStackOverFlowTrace(e);
                LOGGER.error("Stack overflow occurred while trying to match " + filterPattern.pattern()
                        + " against the content of " + uniformPath
                        + ". Try to simplify the text filter pattern or exclude the file from the analysis!", e);
            }
        }
        return deletions;

    }

    /**
     * Extension that filters ABAP Managed DB Procedures, i.e., Code content in ABAP methods between the <code>AMDP</code> and
     * <code>ENDMETHOD</code> keywords. These methods are always implemented in SQLScript, regardless of the file extension.
     * Thus they have to be filtered before any other language-specific analysis.
     * <p>
     * The created deletions may overlap with other deletions. These should be filtered, eg. by
     * {@link Deletion#compactDeletions(List)}
     */
    private static void filterAbapManagedDbProcedures(String uniformPath, String textContent, List<Deletion> deletions) {
        List<IToken> tokens = ScannerUtils.getTokens(textContent, ELanguage.ABAP, uniformPath);
        TokenTypePattern amdpPattern = new TokenTypePattern("<" + ETokenType.AMDP + ">");

        EnumPatternMatcher matcher = amdpPattern.matcher(tokens);
        while (matcher.find()) {
            int amdpTokenIndex = matcher.start();
            // The AMDP body must be immediately followed by an ENDMETHOD token. Anything else
            // means the scan went wrong.
            int endMethodIndex = amdpTokenIndex + 1;

            if (endMethodIndex >= tokens.size() || tokens.get(endMethodIndex).getType() != ETokenType.ENDMETHOD) {
                LOGGER.error("""
                    Unable to filter ABAP managed DB procedure in %s.
                    Probably due to a problem when scanning the contents of the file.
                    Please take a look at the parse log for more information."""
                        .formatted(uniformPath));
                // Stops filtering the rest of the file. Deletions added for earlier AMDP blocks
                // remain in the list.
                return;
            }

            int bodyStartOffset = tokens.get(amdpTokenIndex).getOffset();
            int bodyEndOffset = tokens.get(endMethodIndex).getOffset();

            // The deletion ends at the ENDMETHOD offset, so the ENDMETHOD keyword itself stays in
            // the content.
            deletions.add(new Deletion(bodyStartOffset, bodyEndOffset, true));
        }
    }

    private static void filterGeneratedCsMethods(String uniformPath, String textContent, List<Deletion> deletions) {
        List<IToken> tokens = ScannerUtils.getTokens(textContent, ELanguage.CS, uniformPath);
        List<ShallowEntity> entities;

        try {
            entities = ShallowParserFactory.createParser(ELanguage.CS).parseTopLevel(tokens);
        } catch (Exception e) {
            LOGGER.error("Error parsing file for filtering generated methods: " + uniformPath, e);
            return;
        }

        for (ShallowEntity method : ShallowEntityTraversalUtils.selectEntities(entities, RepositoryContentUpdaterFilteringSupport::isCsGeneratedMethod)) {
            int startOffset = method.getStartOffset();
            int endOffset = method.getEndOffset();
            // Entities with an end offset before their start are skipped instead of producing an
            // inverted range.
            if (endOffset < startOffset) {
                continue;
            }
            // The end offset is treated as inclusive, so 1 is added. For example, start 10 and end
            // 20 become the deletion 10..21.
            deletions.add(new Deletion(startOffset, endOffset + 1, true));
        }
    }

    /** Checks whether the shallow entity is a generated c# method */
    private static boolean isCsGeneratedMethod(ShallowEntity entity) {
        if (entity.getType() != EShallowEntityType.METHOD) {
            return false;
        }

        return CS_GENERATED_METHOD_NAME.equals(entity.getName());
    }

    /**
     * Returns whether the whole content should be excluded. ABAP third-party paths files are never excluded. Otherwise
     * the content is excluded if it exceeds the maximum file size or matches one of the configured content exclude
     * patterns. This method throws an Exception if an invalid regex is configured.
     */
    private boolean isContentExcluded(ELanguage language, String content, String uniformPath) throws SolmeRioException {
        // Compiled on the first call and reused afterwards, like the text filter patterns.
        if (compiledContentExcludePatterns == null) {
            compiledContentExcludePatterns = new PatternList();
            for (String pattern : contentExcludePatterns) {
                compiledContentExcludePatterns.add(CommonUtils.compilePattern(pattern));
            }
        }
        // -1 marks the limit as not yet parsed. An empty input means no limit (Long.MAX_VALUE).
        if (maximumBytesPerFile < 0) {
            if (StringUtils.isEmpty(maximumFileSizeInput)) {
                maximumBytesPerFile = Long.MAX_VALUE;
            } else {
                maximumBytesPerFile = FileSystemUtils.parseDataSize(maximumFileSizeInput);
            }
        }

        // Checked before the size and pattern rules, so these files are kept even if they are
        // oversized or match an exclude pattern.
        if (AbapThirdPartyPathsSynchronizer.isAbapThirdPartyPathsFile(language, uniformPath, content)) {
            return false;
        }
        if (content.length() > maximumBytesPerFile) {
            LOGGER.warn("Excluding file because of file size. " + uniformPath + " size in bytes: " + content.length() + " > " + maximumBytesPerFile);
            return true;
        }

        // After the size check, a single match of any configured exclude pattern anywhere in the
        // content excludes the whole file.
        return compiledContentExcludePatterns.findsAnyIn(content);
    }
}
