package org.solmerio.engine.index.findings;

import java.io.File;
import java.io.IOException;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.persistence.cache.StorageCacheBase;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

import org.solmerio.engine.core.configuration.MelnevoInstallationUtils;

/**
 * Global cache of the user-defined finding descriptions that override the built-in ones. They are markdown files in
 * the folder "finding-descriptions" beside the configuration file, one sub folder per analysis tool, one file per
 * finding type named after its readable name, e.g. <code>finding-descriptions/MODEL_ADVISOR/Check foo.md</code>.
 */
public class FindingsDescriptionOverrideCache extends StorageCacheBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The name of the folder holding the description files. */
	private static final String DESCRIPTIONS_FOLDER_NAME = "finding-descriptions";

	/** The extension of the description files. */
	private static final String DESCRIPTION_FILE_EXTENSION = ".md";

	/** The override descriptions per tool, by file name without extension. Filled on first use per tool. */
	private final Map<EAnalysisTool, Map<String, String>> overridesByTool = new EnumMap<>(EAnalysisTool.class);

	/** Returns the description with the overriding description text, if there is one for its finding type. */
	public synchronized FindingTypeDescription adjustDescription(FindingTypeDescription description) {
		EAnalysisTool tool = description.getAnalysisTool();
		if (tool == null || description.getName() == null) {
			return description;
		}
		Map<String, String> overrides = overridesByTool.computeIfAbsent(tool,
				FindingsDescriptionOverrideCache::loadOverrides);
		String override = overrides.get(FileSystemUtils.toValidFileName(description.getName()));
		if (override == null) {
			return description;
		}
		return description.withDescription(override);
	}

	/** Reads the description files of the tool. */
	private static Map<String, String> loadOverrides(EAnalysisTool tool) {
		Map<String, String> overrides = new HashMap<>();
		Optional<File> configFile = MelnevoInstallationUtils.locateConfigFile("melnevo.properties");
		File configDirectory = configFile.map(File::getParentFile).orElse(new File(""));
		File[] files = new File(new File(configDirectory.getAbsoluteFile(), DESCRIPTIONS_FOLDER_NAME), tool.name())
				.listFiles((directory, name) -> name.endsWith(DESCRIPTION_FILE_EXTENSION));
		if (files == null) {
			return overrides;
		}
		for (File file : files) {
			try {
				overrides.put(StringUtils.stripSuffix(file.getName(), DESCRIPTION_FILE_EXTENSION),
						FileSystemUtils.readFileUTF8(file));
			} catch (IOException e) {
				LOGGER.error("Could not read finding description " + file, e);
			}
		}
		return overrides;
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void invalidateThreadSafe() {
		overridesByTool.clear();
	}
}
