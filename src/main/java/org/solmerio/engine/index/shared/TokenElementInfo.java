package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonIgnore;

import eu.galriro.check.framework.core.TokenElementContextBase;
import eu.galriro.check.framework.preprocessor.IPreprocessor;
import eu.galriro.check.framework.preprocessor.PreprocessorFactory;
import eu.galriro.check.framework.preprocessor.PreprocessorUtils;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterFilteringSupport;
import org.solmerio.engine.index.shared.element_details.TokenElementDetailBase;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Representation of an {@link UniformElementInfo} for regular (i.e., token scanned) sources.
 */
@ExportToTypeScript
@IndexValueClass
public class TokenElementInfo extends BasicTokenElementInfo {

	/** Serial version uid. */
	private static final long serialVersionUID = 1;

	/** We support lazy loading of tokens, i.e., tokens are only loaded initially once requested. */
	@JsonIgnore
	private List<IToken> tokens = null;

	/**
	 * Tokens after preprocessing (if the language is configured to be preprocessed).<br>
	 * <br>
	 * Thus, iff the language is <em>not</em> preprocessed we have <code>tokens == preprocessedTokens</code>.
	 */
	@JsonIgnore
	private final List<IToken> preprocessedTokens;

	/**
	 * The shallow entities parsed from the preprocessed tokens, or null if the language has no shallow parser. If the
	 * language has a preprocessing step we additionally need a list without the preprocessor tokens (see
	 * {@link #getShallowEntitiesWithoutPreprocessorTokens()}).
	 */
	@JsonIgnore
	private final List<ShallowEntity> shallowEntities;

	/**
	 * Lazily computed clone of {@link #shallowEntities}.<br>
	 * <br>
	 * In case the language is preprocessed this is a clone w/o the preprocessor tokens.<br>
	 * <br>
	 * In case the language is not preprocessed this is a clone w/ the preprocessor tokens.
	 */
	@JsonIgnore
	private UnmodifiableList<ShallowEntity> shallowEntitiesWithoutPreprocessorTokens = null;

	/** The lazily computed tokens of the raw text. */
	@JsonIgnore
	private transient UnmodifiableList<IToken> rawTokens = null;

	/**
	 * The shallow entities for the raw tokens. These are parsed lazily once {@link #getRawShallowEntities()} is
	 * requested.
	 */
	@JsonIgnore
	private transient UnmodifiableList<ShallowEntity> rawShallowEntities = null;

	/** Create a new instance */
	public TokenElementInfo(String uniformPath, ELanguage language, boolean isFileLanguageSetByUser, String text,
			List<Deletion> filterDeletions, Collection<TokenElementDetailBase> details, List<IToken> preprocessedTokens,
			List<ShallowEntity> shallowEntities) {
		// Only the preprocessed tokens are stored. The unpreprocessed tokens stay null until
		// getTokens() computes them.
		super(uniformPath, language, isFileLanguageSetByUser, text, filterDeletions, details);
		this.preprocessedTokens = preprocessedTokens;
		this.shallowEntities = shallowEntities;
	}

	/**
	 * Create a copy of an instance.
	 */
	protected TokenElementInfo(TokenElementInfo other) {
		// Lists and lazy caches are shared by reference with the other instance. rawTokens is left
		// null and is rebuilt from getText() on first request.
		super(other);
		this.tokens = other.tokens;
		this.preprocessedTokens = other.preprocessedTokens;
		this.shallowEntities = other.shallowEntities;
		this.shallowEntitiesWithoutPreprocessorTokens = other.shallowEntitiesWithoutPreprocessorTokens;
		this.rawShallowEntities = other.rawShallowEntities;
	}

	/** Creates a new {@link TokenElementInfo} by locally filtering and, if configured, preprocessing the tokens. */
	public static TokenElementInfo createWithLocalPreprocessing(String uniformPath, ELanguage language, String text) {
		// This list is handed to the language-specific filtering and then becomes the element's
		// filter deletions.
		List<Deletion> filterDeletions = new ArrayList<>();
		RepositoryContentUpdaterFilteringSupport.filterLanguageSpecificMethods(uniformPath, text, filterDeletions,
				language);
		// The file language is recorded as not set by the user, and no element details are
		// attached.
		return TokenElementInfo.createWithLocalPreprocessing(uniformPath, language, false, text, filterDeletions,
				Collections.emptyList());
	}

	/** See {@link #createWithLocalPreprocessing(String, ELanguage, boolean, String, List, Collection)}. */
	public static TokenElementInfo createWithLocalPreprocessing(UniformPath uniformPath, ELanguage language,
			String text, List<Deletion> filterDeletions) {
		return TokenElementInfo.createWithLocalPreprocessing(uniformPath.toString(), language, false, text,
				filterDeletions, Collections.emptyList());
	}

	/**
	 * Creates a new {@link TokenElementInfo} by filtering the tokens and, if configured, preprocessing them with a local
	 * preprocessor.
	 */
	public static TokenElementInfo createWithLocalPreprocessing(String uniformPathAsString, ELanguage language,
			boolean isFileLanguageSetByUser, String text, List<Deletion> filterDeletions,
			Collection<TokenElementDetailBase> tokenElementDetails) {
		// If the language has no local preprocessor, null is passed, so createWithPreprocessing
		// skips preprocessing.
		IPreprocessor preprocessor = PreprocessorFactory.createLocalPreprocessor(language).orElse(null);
		return TokenElementInfo.createWithPreprocessing(uniformPathAsString, language, isFileLanguageSetByUser, text,
				filterDeletions, tokenElementDetails, preprocessor);
	}

	/**
	 * Creates a new {@link TokenElementInfo} by filtering and, if a preprocessor is given, preprocessing the tokens.
	 */
	public static TokenElementInfo createWithPreprocessing(String uniformPathAsString, ELanguage language,
			boolean isFileLanguageSetByUser, String text, List<Deletion> filterDeletions,
			Collection<TokenElementDetailBase> tokenElementDetails, IPreprocessor preprocessor) {
		// The transformer gets its own copy of the deletions; the caller's list is what the
		// element stores.
		StringOffsetTransformer transformer = new StringOffsetTransformer(new ArrayList<>(filterDeletions));

		String filteredText = transformer.filterString(text);
		// Tokens are scanned from the filtered text, so their offsets refer to the filtered text,
		// not to getText().
		List<IToken> tokens = ScannerUtils.getTokens(filteredText, language, uniformPathAsString);

		if (preprocessor != null) {
			// The preprocessed list replaces the scanned tokens. From here on, tokens no longer
			// holds the plain filtered scan.
			tokens = preprocessor.preprocess(uniformPathAsString, tokens);
			// The return value is not used, so any effect of the limit check happens on this list
			// itself.
			PreprocessorUtils.clearIfTokenNumberLimitExceeded(tokens, uniformPathAsString);
		}

		// This stays null for languages without a shallow parser, and the shallow entity getters
		// then return null.
		List<ShallowEntity> shallowEntities = null;
		if (ShallowParserFactory.supportsLanguage(language)) {
			try {
				// The entities are parsed from the preprocessed tokens whenever a preprocessor was
				// given.
				shallowEntities = ShallowParserFactory.createParser(language).parseTopLevel(tokens);
			} catch (ShallowParserException e) {
				// SUPPRESS CHECKSTYLE Count
				throw new AssertionError("Can not happen as we checked for the language before!");
			}
		}

		// The tokens are passed as preprocessedTokens. The unpreprocessed scan is not kept and
		// getTokens() recomputes it if needed.
		return new TokenElementInfo(uniformPathAsString, language, isFileLanguageSetByUser, text, filterDeletions,
				tokenElementDetails, tokens, shallowEntities);
	}

	/** Return the tokens. */
	public @NonNull UnmodifiableList<IToken> getTokens() {
		if (tokens == null) {
			// Without a preprocessor for the language, the stored tokens are reused instead of
			// scanning again.
			if (!PreprocessorUtils.hasPreprocessor(getLanguage())) {
				// If no preprocessing takes place, tokens is still null but preprocessedTokens have already been
				// computed in createWithPreprocessing() and can be used.
				tokens = preprocessedTokens;
			} else if (tokens == null) {
				// The tokens are retrieved lazily from the filtered, unpreprocessed text.
				tokens = ScannerUtils.getTokens(getFilteredText(), language, uniformPath);
			}
		}
		// A new unmodifiable view is created on every call; the cached list itself is not exposed.
		return CollectionUtils.asUnmodifiable(tokens);
	}

	public int calculateNumberOfLines() {
		// This counts lines of the unfiltered text, so filtered regions are included.
		return StringUtils.countLines(text);
	}

	/**
	 * Returns the cached tokens of the raw text. They might differ to the tokens from {@link #getTokens()} as the text
	 * may get filtered; the raw tokens reference the tokens from getText() to reconstruct the original text from the
	 * tokens.
	 */
	public UnmodifiableList<IToken> getRawTokens() {
		// rawTokens is transient, so after deserialization it is null and gets recomputed here.
		if (rawTokens != null) {
			return rawTokens;
		}

		// The raw tokens are scanned from the unfiltered text, so their offsets match getText()
		// and not the filtered text.
		List<IToken> rawTokensList = ScannerUtils.getTokens(getText(), language, getUniformPath());
		rawTokens = CollectionUtils.asUnmodifiable(rawTokensList);
		return rawTokens;
	}

	/**
	 * If the language does not have a preprocessing step this is just {@link #getTokens()} otherwise it may be filtered
	 * and/or preprocessed tokens.
	 */
	public List<IToken> getPreprocessedTokens() {
		return CollectionUtils.asUnmodifiable(preprocessedTokens);
	}

	/** Returns a list of shallow entities without preprocessor tokens. */
	public UnmodifiableList<ShallowEntity> getShallowEntitiesWithoutPreprocessorTokens() {
		// Null means no shallow parser ran for this element. Callers must handle this case.
		if (shallowEntities == null) {
			return null;
		}

		// The first result is cached, so later calls return the same list instance.
		if (shallowEntitiesWithoutPreprocessorTokens != null) {
			return shallowEntitiesWithoutPreprocessorTokens;
		}

		// Both branches build a new list from shallowEntities. With a preprocessor, C preprocessor
		// tokens are removed; without one, the entities are cloned.
		if (PreprocessorUtils.hasPreprocessor(language)) {
			shallowEntitiesWithoutPreprocessorTokens = CollectionUtils
					.asUnmodifiable(TokenElementContextBase.filterCPreprocessorTokens(shallowEntities));
		} else {
			shallowEntitiesWithoutPreprocessorTokens = CollectionUtils
					.asUnmodifiable(TokenElementContextBase.cloneShallowEntities(shallowEntities));
		}

		return shallowEntitiesWithoutPreprocessorTokens;
	}

	/**
	 * Returns a list of shallow entities possibly including preprocessor tokens, or null if no shallow entities were
	 * parsed.
	 */
	@JsonIgnore
	public @Nullable UnmodifiableList<ShallowEntity> getShallowEntitiesWithPreprocessorTokens() {
		if (shallowEntities == null) {
			return null;
		}

		// Nothing is cached here; each call wraps the original entity list again.
		return CollectionUtils.asUnmodifiable(shallowEntities);
	}

	/**
	 * Returns a list of shallow entities for the raw tokens (similar to {@link #getRawTokens()}). The list might be
	 * null if (and only if) the language of this element does not have a {@link IShallowParser}!
	 */
	public List<ShallowEntity> getRawShallowEntities() {
		// This is the only path that returns null. Every supported language yields a list.
		if (!ShallowParserFactory.supportsLanguage(language)) {
			return null;
		}

		try {
			// The entities are parsed from the raw tokens, so their offsets match getText(), and
			// the result is cached after the first call.
			if (rawShallowEntities == null) {
				rawShallowEntities = CollectionUtils
						.asUnmodifiable(ShallowParserFactory.createParser(language).parseTopLevel(getRawTokens()));
			}
			return rawShallowEntities;
		} catch (ShallowParserException e) {
			// SUPPRESS CHECKSTYLE Count
			throw new AssertionError("Impossible, as we checked for language " + language + " before!", e);
		}
	}

	/** Returns true iff this element was completely filtered away by a single deletion. */
	public boolean isFilteredCompletely() {
		// Only one deletion covering exactly 0 to text.length() counts. For a 120-character text,
		// a single deletion 0..120 gives true, while two deletions 0..60 and 60..120 give false. A
		// null text gives false.
		return filterDeletions.size() == 1
				&& text != null
				&& filterDeletions.get(0).getStartOffset() == 0
				&& filterDeletions.get(0).getEndOffset() == text.length();
	}
}
