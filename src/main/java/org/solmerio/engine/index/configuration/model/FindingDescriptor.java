package org.solmerio.engine.index.configuration.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableMap;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * Describes a finding (i.e. a rule or finding specifier).
 */
public class FindingDescriptor extends ConfigurationItemBase {

	/** The serial version UID */
	private static final long serialVersionUID = 1L;

	/** Human-readable name */
	@JsonProperty("readableName")
	private final String readableName;

	/** Tool this finding belongs to */
	@JsonProperty("tool")
	private final EAnalysisTool tool;

	/** Languages this finding belongs to */
	@JsonProperty("languages")
	private final Set<ELanguage> languages = EnumSet.noneOf(ELanguage.class);

	/** Current enablement of this finding. */
	@JsonProperty("findingEnablement")
	private EFindingEnablement findingEnablement;

	/** The default value for the finding's enablement. */
	@JsonProperty("defaultFindingEnablement")
	private final EFindingEnablement defaultFindingEnablement;

	/**
	 * Whether the finding is automatically allowed.
	 */
	@JsonProperty("autoAllowed")
	private final boolean autoAllowed;

	/**
	 * The descriptions of the finding properties. Map finding property name to
	 * its description.
	 */
	@JsonProperty("propertyDescriptions")
	private final Map<String, String> propertyDescriptions = new HashMap<>();

	/** Category. May only be set once. */
	@JsonProperty("mappedCategory")
	private @Nullable String mappedCategory = null;

	/** Group. May only be set once. */
	@JsonProperty("mappedGroup")
	private @Nullable String mappedGroup = null;

	/**
	 * The configuration options referenced in this finding's settings.
	 */
	@JsonIgnore
	private final Set<ConfigOptionDescriptorBase> referencedOptions = new HashSet<>();

	/** Constructor. */
	public FindingDescriptor(String idAndReadableName, EAnalysisTool tool, Set<ELanguage> languages,
			EFindingEnablement defaultEnablement, String description) {
		// The same string serves as both the ID and the readable name.
		this(idAndReadableName, idAndReadableName, tool, languages, defaultEnablement, EConfigVisibility.DEFAULT,
				description);
	}

	/** Constructor. */
	public FindingDescriptor(String id, String readableName, EAnalysisTool tool, Set<ELanguage> languages,
			EFindingEnablement defaultEnablement, String description) {
		this(id, readableName, tool, languages, defaultEnablement, EConfigVisibility.DEFAULT, description);
	}

	/** Constructor that takes autoAllowed parameter. */
	public FindingDescriptor(String id, String readableName, EAnalysisTool tool, Set<ELanguage> languages,
			EFindingEnablement defaultEnablement, String description, boolean autoAllowed) {
		this(id, readableName, tool, languages, defaultEnablement, EConfigVisibility.DEFAULT, description, autoAllowed);
	}

	/**
	 * Constructor that takes an explicit {@link EConfigVisibility}
	 * parameter.
	 */
	public FindingDescriptor(String id, String readableName, EAnalysisTool tool, Set<ELanguage> languages,
			EFindingEnablement defaultEnablement, EConfigVisibility visibility,
			String description) {
		this(id, readableName, tool, languages, defaultEnablement, visibility, description, false);
	}

	/**
	 * Main constructor that takes an explicit {@link EConfigVisibility}
	 * parameter and an autoAllowed parameter.
	 */
	public FindingDescriptor(String id, String readableName, EAnalysisTool tool, Set<ELanguage> languages,
			EFindingEnablement defaultEnablement, EConfigVisibility visibility,
			String description, boolean autoAllowed) {
		// The supertype receives the ID, description and visibility. Everything else is kept in
		// this class.
		super(id, description, visibility);
		this.readableName = readableName;
		this.tool = tool;
		// The languages are copied into the class's own EnumSet. Later changes to the caller's set
		// are not reflected here.
		this.languages.addAll(languages);
		// The current enablement starts out equal to the default, and only setValue changes it
		// afterwards.
		this.findingEnablement = defaultEnablement;
		this.defaultFindingEnablement = defaultEnablement;
		// An AUTO default always makes the finding auto-allowed, even when false is passed. For
		// example, autoAllowed=false with AUTO still gives true.
		this.autoAllowed = autoAllowed || defaultEnablement == EFindingEnablement.AUTO;
	}

	@Override
	public String getName() {
		return super.getName();
	}

	/** Returns {@link #readableName}. */
	public String getReadableName() {
		return readableName;
	}

	/**
	 * Returns the default enablement for this finding instance.
	 */
	public EFindingEnablement getDefaultFindingEnablement() {
		return defaultFindingEnablement;
	}

	/** Returns {@code true} if the tool of this finding is present. */
	@Override
	public boolean requiredToolPresent(Set<EAnalysisTool> tools) {
		// MELNEVO findings count as present whatever the given tool set holds. Any other tool
		// must be contained in the set.
		return tool == EAnalysisTool.MELNEVO || tools.contains(tool);
	}

	/** Sets the value of this option from a string. */
	@Override
	public void setValue(String optionValue) throws ProjectConfigurationException {
		// Parsing ignores case. An unknown name yields null, which is rejected below and leaves
		// the current enablement unchanged.
		EFindingEnablement value = EnumUtils.valueOfIgnoreCase(EFindingEnablement.class, optionValue);
		if (value == null) {
			throw new ProjectConfigurationException("Invalid value for finding " + getName() + ": " + optionValue);
		}
		findingEnablement = value;
	}

	/**
	 * Returns the enablement for this finding instance.
	 * 
	 * Note that by default this will be the same as the
	 * {@link #defaultFindingEnablement}.
	 */
	public EFindingEnablement getEnablement() {
		return findingEnablement;
	}

	/**
	 * Registers a finding property description, available using
	 * {@link #getPropertyDescriptions()}.
	 */
	public void setPropertyDescription(String propertyName, String description) {
		propertyDescriptions.put(propertyName, description);
	}

	/** {@link #setPropertyDescription(String, String)} */
	public UnmodifiableMap<String, String> getPropertyDescriptions() {
		// Callers get a read-only view and must register descriptions through
		// setPropertyDescription.
		return CollectionUtils.asUnmodifiable(propertyDescriptions);
	}

	/** Sets {@link #mappedCategory} and {@link #mappedGroup}. */
	public void setMappedCategoryAndGroup(String category, String group) {
		CCSMAssert.isNotNull(category);
		CCSMAssert.isNotNull(group);
		// Only the category is checked, because category and group are always assigned together in
		// this method.
		CCSMAssert.isTrue(mappedCategory == null,
				"May not set category('" + category + "')/group('" + group + "') twice!");
		mappedCategory = category;
		mappedGroup = group;
	}

	/** Returns whether {@link #mappedCategory} and {@link #mappedGroup} are set. */
	@JsonIgnore
	public boolean hasMappedCategoryAndGroup() {
		return mappedCategory != null;
	}

	/** Returns {@link #mappedCategory}. */
	@JsonIgnore
	public String getMappedCategory() {
		// Calling this before setMappedCategoryAndGroup fails the assertion instead of returning
		// null.
		CCSMAssert.isNotNull(mappedCategory, "Category not yet initialized!");
		return mappedCategory;
	}

	/** Returns {@link #mappedGroup}. */
	@JsonIgnore
	public String getMappedGroup() {
		// Same rule as the category: the group must be mapped before it is read.
		CCSMAssert.isNotNull(mappedGroup, "Group not yet initialized!");
		return mappedGroup;
	}

	/**
	 * Adds a {@link ConfigOptionDescriptorBase} to the set of options
	 * referenced as part of this finding's configuration.
	 */
	public void addReferencedOption(ConfigOptionDescriptorBase option) {
		referencedOptions.add(option);
	}

	/** Returns the set of {@link #referencedOptions}. */
	public UnmodifiableSet<ConfigOptionDescriptorBase> getReferencedOptions() {
		return CollectionUtils.asUnmodifiable(referencedOptions);
	}

	/**
	 * Returns a concise finding description consisting of the finding name,
	 * the tool and the current enablement.
	 */
	@Override
	public String toString() {
		return getName() + " (" + tool + ") : " + findingEnablement;
	}

	/** Returns the languages this finding is set to. */
	public Set<ELanguage> getLanguages() {
		return languages;
	}

	/** Returns the tool this finding is set to. */
	public EAnalysisTool getTool() {
		return tool;
	}

	/**
	 * Returns {@code true} if this finding should be automatically allowed.
	 */
	public boolean isAutoAllowed() {
		return autoAllowed;
	}

	/** Returns whether this finding is currently enabled. */
	@Override
	public boolean isActive() {
		// This reflects the current enablement, not the default one.
		return findingEnablement.isEnabled();
	}

	/**
	 * Returns a clone of this descriptor but with an updated finding
	 * description.
	 */
	public FindingDescriptor cloneWithUpdatedFindingDescription(String updatedFindingDescription) {
		// The clone keeps everything of this descriptor but its description.
		FindingDescriptor newDescriptor = new FindingDescriptor(getName(), getReadableName(), getTool(),
				getLanguages(), getDefaultFindingEnablement(), getVisibility(), updatedFindingDescription, isAutoAllowed());
		newDescriptor.findingEnablement = findingEnablement;
		newDescriptor.propertyDescriptions.putAll(propertyDescriptions);
		newDescriptor.referencedOptions.addAll(referencedOptions);
		// Both values are checked so that the asserting getters are never called before a mapping
		// exists.
		if (mappedCategory != null && mappedGroup != null) {
			newDescriptor.setMappedCategoryAndGroup(getMappedCategory(), getMappedGroup());
		}
		return newDescriptor;
	}
}
