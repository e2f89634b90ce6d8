package org.solmerio.engine.index.shared;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.Serializable;
import java.util.List;

import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Light version of {@link TokenElementInfo}.
 * 
 * Thus containing only some basic fields.
 */
public class LightTokenElementInfo implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Text of the element. */
	private String text;

	/** Uniform path of the element. */
	private String uniformPath;

	/** Used language for the Element. */
	private ELanguage language;

	/** List of filter deletions which represent change to the file. */
	private final List<Deletion> filterDeletions;

	/** Constructor from {@link TokenElementInfo}. */
	public LightTokenElementInfo(TokenElementInfo tokenElementInfo) {
		this.text = tokenElementInfo.getText();
		this.uniformPath = tokenElementInfo.getUniformPath();
		this.language = tokenElementInfo.getLanguage();
		// The deletions list is kept as obtained from the source info, not copied here.
		this.filterDeletions = tokenElementInfo.getFilterDeletions();
	}

	/**
	 * @see #text
	 */
	public String getText() {
		return text;
	}

	/** See {@link #uniformPath}. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the list of {@link Deletion}s. */
	public UnmodifiableList<Deletion> getFilterDeletions() {
		// Callers only get an unmodifiable list, so they cannot change the stored deletions
		// through this getter.
		return CollectionUtils.asUnmodifiable(filterDeletions);
	}

	/** Returns the language of the element. */
	public ELanguage getLanguage() {
		return language;
	}
}
