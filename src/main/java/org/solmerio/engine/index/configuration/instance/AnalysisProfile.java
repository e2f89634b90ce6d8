package org.solmerio.engine.index.configuration.instance;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;

import eu.galriro.check.framework.scanner.ELanguage;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.util.SerializationViews;
import org.solmerio.engine.commons.util.canonical.CanonicalJson;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * An analysis profile contains everything necessary to run an analysis on a
 * system basically:
 * <ul>
 * <li>Languages supported by the tools used in the analysis
 * <li>used analysis tools
 * <li>selected quality indicators
 * </ul>
 */
@IndexValueClass(containedInBackup = true)
public class AnalysisProfile extends NamedConfigurableObjectBase {

	/** Version number used for serialization. */
	private static final long serialVersionUID = 1;

	/**
	 * Shared by the field annotation and the Jackson constructor parameter, so the written and
	 * read names stay identical.
	 */
	private static final String LANGUAGES_PROPERTY = "languages";

	private static final String TOOLS_PROPERTY = "tools";

	/** The json name of the qualityIndicator property */
	public static final String QUALITY_INDICATOR_PROPERTY = "qualityIndicators";
	/** The property name of quality indicators used to access in the view */
	public static final String QUALITY_INDICATOR_VIEW_PROPERTY = "qualityIndicator";

	/** The languages for which this profile is used. */
	@JsonProperty(LANGUAGES_PROPERTY)
	@CanonicalJson(ordering = @CanonicalJson.OrderBy(comparator = CanonicalJson.OrderBy.NaturalOrdering.class))
	private final Set<ELanguage> languages = EnumSet.noneOf(ELanguage.class);

	/** The used tools. */
	@JsonProperty(TOOLS_PROPERTY)
	@CanonicalJson(ordering = @CanonicalJson.OrderBy(comparator = CanonicalJson.OrderBy.NaturalOrdering.class))
	private final Set<EAnalysisTool> tools = EnumSet.noneOf(EAnalysisTool.class);

	/** The set of quality indicators used */
	@JsonProperty(QUALITY_INDICATOR_PROPERTY)
	@CanonicalJson(ordering = @CanonicalJson.OrderBy(properties = { "name" }))
	private final List<QualityIndicator> qualityIndicators = new ArrayList<>();

	/** An optional description for this profile. */
	@JsonProperty("description")
	private String description = "";

	/**
	 * Creates a new empty profile.
	 */
	@JsonCreator
	public AnalysisProfile(@JsonProperty("name") String name,
			@JsonProperty(LANGUAGES_PROPERTY) Set<ELanguage> languages,
			@JsonProperty(TOOLS_PROPERTY) Set<EAnalysisTool> tools) {
		// Both sets are copied into the EnumSet fields, so later changes to the caller's sets do
		// not reach this profile. Passing null for either throws from addAll.
		super(name);
		this.languages.addAll(languages);
		this.tools.addAll(tools);
		// Add MelneVo as tool by default
		this.tools.add(EAnalysisTool.MELNEVO);
	}

	/**
	 * Constructor that additionally takes a description.
	 */
	public AnalysisProfile(String name, String description, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// Set after the main constructor, so this overrides the empty default. A null description
		// is stored as is.
		this(name, languages, tools);
		this.description = description;
	}

	/** Returns the tools. */
	public UnmodifiableSet<EAnalysisTool> getTools() {
		return CollectionUtils.asUnmodifiable(tools);
	}

	/** Returns the languages. */
	public UnmodifiableSet<ELanguage> getLanguages() {
		return CollectionUtils.asUnmodifiable(languages);
	}

	/** Returns the quality indicators */
	public UnmodifiableList<QualityIndicator> getQualityIndicators() {
		return CollectionUtils.asUnmodifiable(qualityIndicators);
	}

	/** Adds the quality indicators */
	public void addQualityIndicators(Collection<QualityIndicator> qualityIndicators) {
		// Indicators are appended without checking names. Two with the same name make
		// instanceComparisonQualityIndicators() fail.
		this.qualityIndicators.addAll(qualityIndicators);
	}

	/** Adds the quality indicator */
	public void addQualityIndicator(QualityIndicator qualityIndicator) {
		this.qualityIndicators.add(qualityIndicator);
	}

	/** Returns the description. */
	public String getDescription() {
		return description;
	}

	/** Returns a view of this class to be used for the instance comparison views. */
	@JsonGetter(QUALITY_INDICATOR_VIEW_PROPERTY)
	@JsonView(SerializationViews.InstanceComparisonView.class)
	@Schema(hidden = true)
	Map<String, QualityIndicator> instanceComparisonQualityIndicators() {
		// Keyed by indicator name. toMap throws IllegalStateException if two indicators share a
		// name.
		return qualityIndicators.stream()
				.collect(Collectors.toMap(QualityIndicator::getName, Function.identity()));
	}
}
