package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonIgnore;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.shared.element_details.TokenElementDetailBase;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A source file as stored in the content index: its uniform path, language, text, the parts of the
 * text removed by filters and the details attached to it. Tokens are created from it by
 * {@link TokenElementInfo}.
 */
@ExportToTypeScript
@IndexValueClass
public class BasicTokenElementInfo implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The uniform path. */
	protected final String uniformPath;

	/** The language. */
	protected final ELanguage language;

	/** Whether the language comes from the user's language mapping. */
	protected final boolean isFileLanguageSetByUser;

	/** The full text. */
	protected final String text;

	/** The parts of the text removed by filters. */
	protected final List<Deletion> filterDeletions;

	/** The details. */
	private final List<TokenElementDetailBase> details;

	/** Constructor. */
	public BasicTokenElementInfo(String uniformPath, ELanguage language, boolean isFileLanguageSetByUser, String text,
			List<Deletion> filterDeletions, Collection<? extends TokenElementDetailBase> details) {
		this.uniformPath = uniformPath;
		this.language = language;
		this.isFileLanguageSetByUser = isFileLanguageSetByUser;
		this.text = text;
		this.filterDeletions = filterDeletions;
		this.details = new ArrayList<>(details);
	}

	/** Copy constructor; lists are shared. */
	protected BasicTokenElementInfo(BasicTokenElementInfo other) {
		this.uniformPath = other.uniformPath;
		this.language = other.language;
		this.isFileLanguageSetByUser = other.isFileLanguageSetByUser;
		this.text = other.text;
		this.filterDeletions = other.filterDeletions;
		this.details = other.details;
	}

	/** @see #uniformPath */
	public String getUniformPath() {
		return uniformPath;
	}

	/** @see #language */
	public ELanguage getLanguage() {
		return language;
	}

	/** @see #isFileLanguageSetByUser */
	public boolean getIsFileLanguageSetByUser() {
		return isFileLanguageSetByUser;
	}

	/** @see #text */
	public String getText() {
		return text;
	}

	/** @see #filterDeletions */
	public List<Deletion> getFilterDeletions() {
		return filterDeletions;
	}

	/** Returns the text without the parts removed by filters. */
	@JsonIgnore
	public String getFilteredText() {
		return new StringOffsetTransformer(new ArrayList<>(filterDeletions)).filterString(text);
	}

	/** @see #details */
	public List<TokenElementDetailBase> getDetails() {
		return details;
	}

	/** Adds a detail. */
	public void addDetail(TokenElementDetailBase detail) {
		details.add(detail);
	}

	/** Returns the first detail of the given type, if any. */
	public <T extends TokenElementDetailBase> Optional<T> getFirstDetailOfType(Class<T> detailType) {
		return getFirstDetailOfType(detailType, details);
	}

	/** Returns the first detail of the given type among the given details, if any. */
	public static <T extends TokenElementDetailBase> Optional<T> getFirstDetailOfType(Class<T> detailType,
			Collection<? extends TokenElementDetailBase> details) {
		return details.stream().filter(detailType::isInstance).map(detailType::cast).findFirst();
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return uniformPath + " (" + language + ")";
	}
}
