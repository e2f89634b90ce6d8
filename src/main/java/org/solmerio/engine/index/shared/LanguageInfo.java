package org.solmerio.engine.index.shared;

import eu.galriro.check.framework.scanner.ELanguage;

/** The language of a file and whether it was set by the user's language mapping. */
public class LanguageInfo {

	/** The language, null if none could be determined. */
	private final ELanguage language;

	/** Whether the language comes from the user's mapping rather than from the file. */
	private final boolean isFileLanguageSetByUser;

	/** Constructor. */
	public LanguageInfo(ELanguage language, boolean isFileLanguageSetByUser) {
		this.language = language;
		this.isFileLanguageSetByUser = isFileLanguageSetByUser;
	}

	/** @see #language */
	public ELanguage getLanguage() {
		return language;
	}

	/** @see #isFileLanguageSetByUser */
	public boolean getIsFileLanguageSetByUser() {
		return isFileLanguageSetByUser;
	}
}
