package org.solmerio.engine.index.dependencies.abap;

import eu.galriro.check.framework.scanner.ELanguage;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Handles the files that list the paths of third-party ABAP objects. Such files
 * are recognised by their name, whatever language they are mapped to; they are
 * never excluded from the content and hidden from users.
 */
public class AbapThirdPartyPathsSynchronizer {

	/** The name of third-party paths files. */
	public static final String THIRD_PARTY_PATHS_FILE_NAME = "abap-third-party-paths.txt";

	/** Whether the given file lists third-party ABAP object paths. */
	public static boolean isAbapThirdPartyPathsFile(ELanguage language, String uniformPath, String content) {
		return content != null && isThirdPartyPathsFileName(uniformPath);
	}

	/** Whether the given file lists third-party ABAP object paths. */
	public static boolean isAbapThirdPartyPathsFile(ELanguage language, String uniformPath, byte[] content) {
		return content != null && isThirdPartyPathsFileName(uniformPath);
	}

	/** Whether the last segment of the path is the name of third-party paths files. */
	private static boolean isThirdPartyPathsFileName(String uniformPath) {
		return THIRD_PARTY_PATHS_FILE_NAME.equals(StringUtils.getLastPart(uniformPath, '/'));
	}
}
