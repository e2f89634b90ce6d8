/*
 * Holds two user-editable C/C++ preprocessing settings and applies them when a project is
 * configured: a block of directives to prepend to each main file, and a newline-separated list of
 * system include directories. During configuration, the directive text is tokenized in a language
 * picked from the project's configured languages and run through a C preprocessor. A warning is
 * logged for each failing directive that is not an include, and the include directories are added
 * as a meta-index entry. Both options are registered as global options only when the languages
 * include C, C++, Objective-C or Objective-C++.
 */
package org.solmerio.engine.index.configuration.analyses;

import eu.galriro.check.framework.preprocessor.c.CPreprocessor;
import eu.galriro.check.framework.preprocessor.c.ParsedMacroProvider;
import eu.galriro.check.framework.preprocessor.c.PreprocessorTokenReplacement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;

import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.CppSystemIncludeDirectories;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Language specific adjustments for the C/C++ preprocessing, i.e. predefined
 * preprocessor macros and system include directories.
 */
public class LanguageAdjustmentConfiguration extends AnalysisConfigurationBase {

    /** Name of the option defined via {@link #prependDirectivesText}. */
    public static final String PREDEFINED_PREPROCESSOR_MACROS_OPTION_NAME =
            "Predefined Preprocessor Macros";

    /**
     * Preprocessor directives that are inserted at the beginning of each file
     * when that file is the main file (i.e., it is not inserted when the file
     * is included somewhere else).
     */
    @ConfigExposed(name = PREDEFINED_PREPROCESSOR_MACROS_OPTION_NAME, description = "Preprocessor directives that are inserted at the beginning"
            + " of each file when that file is the main file" + " (i.e., it is not inserted when the file"
            + " is included somewhere else)." + " This option is typically used to define macros that would be given"
            + " to the compiler in a normal build step."
            + " This field can contain any C code, but we process only preprocessor directives (#define, #undef, #if, #include, ...)."
            + " Include directives are resolved relative to each source file.", multilineText = true)
    public String prependDirectivesText =
            "#define __cplusplus 199711L\n" +

                    "#define __null nullptr\n" +

                    "// Defined in sys/cdefs.h\n" +
                    "#define __unused __attribute__((unused))\n" +

                    "#define assert(x) do { if(!(x)){exit(127);} } while(0)\n" +

                    // empty definitions of non-standard clang macros that can
                    // be added in locations where the c++ language spec does
                    // not allow extra identifiers.
                    "\n" + "// empty definitions of non-standard clang macros that can be added in locations"
                    + " where the c++ language spec does not allow extra identifiers.\n" +

                    "#define __nullable\n" + "#define __nonnull\n" + "#define __null_unspecified\n"
                    + "#define __nullable_result\n" + "#define _Nullable\n" + "#define _Nonnull\n"
                    + "#define _Null_unspecified\n" + "#define _Nullable_result\n" +

                    "\n" + "// definitions for Microsoft C++ CLI\n" + "#define afx_msg\n";

    /** Include directories for system headers, one per line. */
    @ConfigExposed(name = "System Include Directories", description = "Include directories for system headers, one per line.", multilineText = true)
    public String systemIncludeDirectories = CppSystemIncludeDirectories.DEFAULT_DIRECTORIES;

    /** Constructor. */
    public LanguageAdjustmentConfiguration() {
        // Field initializers run before the constructor body, so both exposed fields already hold
        // their default texts when this is called.
        autoExpose();
    }

    /** {@inheritDoc} */
    @Override
    public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
        // Runs before the include directories are added, so when no C-family language is
        // configured the exception thrown here leaves the project without the include directories
        // entry.
        storeCppDefinedMacros(proxy);

        // Added even when the directive text is empty; the raw multi-line string is passed on
        // unchanged.
        proxy.addMetaIndexEntry(new CppSystemIncludeDirectories(systemIncludeDirectories));
    }

    /**
     * Stores the default macros in the project context for CPP parsers.
     */
    private void storeCppDefinedMacros(ProjectCreationProxy proxy) throws ProjectConfigurationException {
        // With no directive text, language selection is skipped entirely, so a project without any
        // C-family language does not fail here.
        if (StringUtils.isEmpty(prependDirectivesText)) {
            return;
        }

        // Only the first public project id is taken, and it is used solely in the error message;
        // get(0) requires the id list to be non-empty.
        ELanguage directivesLanguage =
                determineLanguageForDefaultDirectives(proxy.getConfiguredLanguages(), proxy.getPublicIds().get(0));

        readDefaultMacroDefines(prependDirectivesText, directivesLanguage);
    }

    /**
     * Determines language for default directives with priority of
     * Objective-C++, then CPP, then C, then Objective-C.
     */
    private static ELanguage determineLanguageForDefaultDirectives(Set<ELanguage> configuredLanguages,
            PublicProjectId projectId)
            throws ProjectConfigurationException {
        // The first match in this fixed order wins, for example a project configured with both C
        // and CPP yields CPP, while one with only OBJECTIVE_C yields OBJECTIVE_C.
        if (configuredLanguages.contains(ELanguage.OBJECTIVE_CPP)) {
            return ELanguage.OBJECTIVE_CPP;
        } else if (configuredLanguages.contains(ELanguage.CPP)) {
            return ELanguage.CPP;
        } else if (configuredLanguages.contains(ELanguage.C)) {
            return ELanguage.C;
        } else if (configuredLanguages.contains(ELanguage.OBJECTIVE_C)) {
            return ELanguage.OBJECTIVE_C;
        } else {
            // Reached only when none of the four C-family languages is configured but directive
            // text is present, for example a Java-only project that keeps the default macros.
            throw new ProjectConfigurationException(
                    "Found default preprocessor directives in AnalysisProfile without CPP or Objective-C language."
                            + " Project: " + projectId);
        }
    }

    /**
     * Read macro defines from default CPlusPlus defines.
     */
    public static void readDefaultMacroDefines(String prependDirectives, ELanguage directivesLanguage) {
        // The tokens are scanned with the chosen language's rules, and the label names their
        // origin for any scanner messages.
        List<IToken> directiveTokens = ScannerUtils.getTokens(prependDirectives,
                directivesLanguage, "default defines (analysis profile)");
        // A fresh macro provider is used on each call, with "defaultDefines.h" as the pseudo file
        // name; the resulting replacements are only inspected for errors below.
        List<PreprocessorTokenReplacement> replacementList =
                new CPreprocessor(new ParsedMacroProvider(), true, true)
                        .computeTopLevelReplacements("defaultDefines.h", directiveTokens);

        // Print warnings if there seems to be something wrong.
        for (PreprocessorTokenReplacement replacement : replacementList) {
            if (replacement.errorMessage != null) {
                // Failures that start at an include directive are not logged, since includes are
                // resolved relative to each source file and may not resolve in this context.
                if (directiveTokens.get(replacement.originalTokensStartIndex).getType() != ETokenType.PREPROCESSOR_INCLUDE) {
                    // The line number comes from the first original token of the failing
                    // replacement, so it counts lines within the directive text, not within any
                    // source file.
                    LogManager.getLogger()
                            .warn("Could not process directive in line "
                                    + directiveTokens.get(replacement.originalTokensStartIndex).getLineNumber()
                                    + " (could be caused by an include that is not resolved at this time): "
                                    + replacement.errorMessage);
                }
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
            Set<EAnalysisTool> tools) {

        // The configuration itself is registered for every language set; only the two global
        // options below depend on a C-family language being present.
        template.registerConfiguration(this);

        // register C/C++-specific global options
        if (languages.contains(ELanguage.CPP) || languages.contains(ELanguage.C)
                || languages.contains(ELanguage.OBJECTIVE_C) || languages.contains(ELanguage.OBJECTIVE_CPP)) {
            // Fields are looked up by their names as strings, so renaming either field requires
            // updating these literals.
            template.registerGlobalOption(getOptionForField("prependDirectivesText"));
            template.registerGlobalOption(getOptionForField("systemIncludeDirectories"));
        }
    }
}
