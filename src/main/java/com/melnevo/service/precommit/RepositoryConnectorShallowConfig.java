package com.melnevo.service.precommit;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.commons.util.CommonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.core.pattern.PatternList;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.BooleanOptionDescriptor;
import org.solmerio.engine.index.configuration.model.CollectionOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.StringValuePairListOptionDescriptor;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.AntPatternUtils;

/**
 * Data class that extracts information of a {@link ConnectorConfiguration} that can be used to support shallow commits
 * with precommit analysis.
 */
public class RepositoryConnectorShallowConfig {

	/**
	 * Without an argument, getLogger names the logger after the calling class.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Translates URI pattern to Language. */
	private final Map<Pattern, ELanguage> languageMapping;

	/** Patterns for ignoring files by their content. */
	private final PatternList compiledContentExcludePatterns;

	/** Indicates whether this is a repository connector that corresponds to a library connector. */
	final boolean sourceLibraryConnector;

	/** Includes and excludes paths. */
	private final IncludeExcludeAntPatternSupport includeExcludePattern;

	private final String type;

	/** Extracts various information of the repository configuration for shallow commit. */
	RepositoryConnectorShallowConfig(ConnectorConfiguration connectorConfiguration) {
		includeExcludePattern = extractIncludeExcludeAntPatternSupport(connectorConfiguration);
		sourceLibraryConnector = extractSourceLibraryConnectorOption(connectorConfiguration);
		languageMapping = extractLanguageMapping(connectorConfiguration);
		compiledContentExcludePatterns = extractContentExcludePatterns(connectorConfiguration);
		type = connectorConfiguration.getType();
	}

	/** Compiles include- and exclude pattern for a given repository connector. */
	private static @NonNull IncludeExcludeAntPatternSupport extractIncludeExcludeAntPatternSupport(
			ConnectorConfiguration connectorConfiguration) {
		String includeOptionValue = connectorConfiguration
				.getOptionValue("Included file names");
		// A missing option is replaced so that the parser never receives null; the same applies to
		// the exclude option below.
		if (includeOptionValue == null) {
			includeOptionValue = "";
		}
		String excludeOptionValue = connectorConfiguration
				.getOptionValue("Excluded file names");
		if (excludeOptionValue == null) {
			excludeOptionValue = "";
		}

		List<String> testCodeIncludePatterns = CollectionOptionDescriptorBase
				.parseStringToListOfStrings(includeOptionValue);
		List<String> testCodeExcludePatterns = CollectionOptionDescriptorBase
				.parseStringToListOfStrings(excludeOptionValue);

		return new IncludeExcludeAntPatternSupport(testCodeIncludePatterns, testCodeExcludePatterns);
	}

	/** Extracts the "SourceLibraryConnector" option of a repository connector. */
	private static boolean extractSourceLibraryConnectorOption(ConnectorConfiguration connectorConfiguration) {
		try {
			String optionValue = connectorConfiguration.getOptionValue(
					"Source library connector"
			);
			// A missing option means the connector is not a source library connector; an
			// unparsable value is logged and also treated as false.
			if (optionValue == null)
				return false;
			return BooleanOptionDescriptor.parseBoolean(optionValue,
					"Source library connector");
		} catch (ProjectConfigurationException e) {
			LOGGER.warn("Exception while parsing option \"SourceLibraryConnector\" of connector "
					+ connectorConfiguration.getIdentifier() + ". Assuming false.", e);
			return false;
		}
	}

	/** Extracts the configured content exclude patterns of a repository connector. */
	private static @NonNull PatternList extractContentExcludePatterns(ConnectorConfiguration connectorConfiguration) {
		String optionValue = connectorConfiguration.getOptionValue("Content exclude");
		if (optionValue == null) {
			return new PatternList();
		}

		List<String> contentExcludePatterns = CollectionOptionDescriptorBase
				.parseStringToListOfStrings(optionValue);
		// A single invalid pattern drops all content excludes, including those already compiled,
		// and an empty list is returned instead.
		try {
			PatternList compiledContentExcludePatterns = new PatternList();
			for (String contentExcludePattern : contentExcludePatterns) {
				compiledContentExcludePatterns.add(CommonUtils.compilePattern(contentExcludePattern));
			}
			return compiledContentExcludePatterns;
		} catch (SolmeRioException e) {
			LOGGER.warn("Exception while parsing option \"Content exclude\" of connector "
					+ connectorConfiguration.getIdentifier() + ". Assuming no content excludes.", e);
			return new PatternList();
		}
	}


	/** Extracts the configured language mapping of a repository connector. */
	private static @NonNull Map<Pattern, ELanguage> extractLanguageMapping(ConnectorConfiguration connectorConfiguration) {
		try {
			String optionValue = connectorConfiguration.getOptionValue("Language mapping");
			if (optionValue == null) {
				// The empty map is immutable, so no mappings can be added to it later.
				return Collections.emptyMap();
			}

			PairList<String, String> languageMappingOption = StringValuePairListOptionDescriptor
					.parseFromString(optionValue);
			// Pattern does not override equals, so two entries with the same pattern become separate
			// keys, and the HashMap gives no defined order among them.
			Map<Pattern, ELanguage> parsedLanguageMappings = new HashMap<>();
			// The patterns are Ant patterns of file names, as the content updater reads them.
			// ELanguage.valueOf throws IllegalArgumentException for an unknown or differently cased
			// name, which is caught below, so one bad entry discards the whole mapping.
			for (Pair<String, String> languageMappingEntry : languageMappingOption) {
				Pattern pattern = AntPatternUtils.convertPatternSafe(languageMappingEntry.getFirst(), false);
				ELanguage language = ELanguage.valueOf(languageMappingEntry.getSecond());
				parsedLanguageMappings.put(pattern, language);
			}
			return parsedLanguageMappings;
		} catch (ProjectConfigurationException | IllegalArgumentException e) {
			LOGGER.warn("Exception while parsing option \"Language mapping\" of connector "
					+ connectorConfiguration.getIdentifier() + ". Assuming no language mappings.", e);
			return Collections.emptyMap();
		}
	}

	/** Returns whether a given uniform path is matched by this connector's include/exclude pattern. */
	public boolean fileIsIncluded(String uniformPath) {
		return includeExcludePattern.isIncluded(uniformPath);
	}

	/** Returns whether the given file content matches this configuration's exclude pattern. */
	public boolean isContentExcluded(String fileContent) {
		return compiledContentExcludePatterns.findsAnyIn(fileContent);
	}

	public String getType() {
		return type;
	}
}
