package com.melnevo.index.metadata.abap;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.Set;

/**
 * Recognises the metadata files that come with ABAP sources: the object paths
 * files ({@code objectPaths/**.objectpaths}) that the default ABAP include
 * patterns add. They are read as plain lines and hidden from users.
 */
public class AbapFileMetadataReader {

	/** The languages whose sources come with metadata files. */
	public static final Set<ELanguage> LANGUAGES_WITH_ABAP_METADATA_FILES = EnumSet.of(ELanguage.ABAP);

	/** The extension of metadata files. */
	private static final String METADATA_FILE_EXTENSION = ".objectpaths";

	/** Returns whether the uniform path denotes an ABAP metadata file. */
	public static boolean isMetadataFile(String uniformPath) {
		return uniformPath.endsWith(METADATA_FILE_EXTENSION);
	}
}
