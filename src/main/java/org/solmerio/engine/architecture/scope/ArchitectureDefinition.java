package org.solmerio.engine.architecture.scope;

import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.architecture.EFindingCreationType;
import org.solmerio.engine.commons.architecture.EStereotype;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.ArchitectureCreationModificationInfo;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An architecture: the root of the component hierarchy, with the scope of
 * types it applies to and the results of its last assessment.
 */
public class ArchitectureDefinition extends ComponentNode {

	/** The extension of architecture files. */
	public static final String ARCHITECTURE_FILE_EXTENSION = ".architecture";

	/** Whether the code mappings match file paths instead of type names. */
	private final boolean fileBased;

	/** Which findings an assessment creates. */
	private final EFindingCreationType findingCreationType;

	/** Types in scope must match this. */
	private final Pattern scopeIncludePattern;

	/** Types in scope must not match this (null if empty). */
	private final @Nullable Pattern scopeExcludePattern;

	/** Whether sub components are mapped without regard to their parents' mappings. */
	private boolean legacyCodeMapping = false;

	/** Whether only the structure (components) is defined, no policies. */
	private boolean structureOnly = false;

	/** Creation and modification info. */
	private ArchitectureCreationModificationInfo creationAndModificationInfo;

	/** Types mapped to no component by the last assessment. */
	private List<String> orphans = new ArrayList<>();

	/** Overlap warnings by component name. */
	private ListMap<String, String> componentOverlapWarnings = new ListMap<>();

	/** Redundant include patterns by component name. */
	private ListMap<String, String> redundantIncludePatterns = new ListMap<>();

	/** Number of matches of each code mapping, by component name. */
	private ListMap<String, Integer> numberOfMatches = new ListMap<>();

	/**
	 * Constructor.
	 *
	 * @throws SolmeRioException
	 *             if a scope pattern is no valid regular expression
	 */
	public ArchitectureDefinition(String name, boolean fileBased, EFindingCreationType findingCreationType,
			String scopeIncludePattern, String scopeExcludePattern,
			ArchitectureCreationModificationInfo creationAndModificationInfo) throws SolmeRioException {
		super(name, new Point(0, 0), new Dimension(0, 0), EStereotype.NONE);
		this.fileBased = fileBased;
		this.findingCreationType = findingCreationType;
		this.creationAndModificationInfo = creationAndModificationInfo;
		try {
			this.scopeIncludePattern = Pattern.compile(scopeIncludePattern);
			this.scopeExcludePattern = StringUtils.isEmpty(scopeExcludePattern) ? null
					: Pattern.compile(scopeExcludePattern);
		} catch (PatternSyntaxException e) {
			throw new SolmeRioException("Invalid scope pattern in architecture " + name + ": " + e.getMessage(), e);
		}
	}

	/** Whether the given uniform path is that of an architecture file. */
	public static boolean isArchitectureFile(String uniformPath) {
		return uniformPath != null && uniformPath.endsWith(ARCHITECTURE_FILE_EXTENSION);
	}

	/** Whether the given path names the root component of an architecture, i.e. the architecture file. */
	public static boolean isArchitectureRootComponent(String path) {
		return path != null && isArchitectureFile(StringUtils.stripSuffix(path, "/"));
	}

	/** Whether the code mappings match file paths. */
	public boolean isFileBased() {
		return fileBased;
	}

	/** Returns which findings an assessment creates. */
	public EFindingCreationType getFindingCreationType() {
		return findingCreationType;
	}

	/** Returns the scope include pattern. */
	public String getScopeIncludePattern() {
		return scopeIncludePattern.pattern();
	}

	/** Returns the scope exclude pattern (empty if none). */
	public String getScopeExcludePattern() {
		return scopeExcludePattern == null ? "" : scopeExcludePattern.pattern();
	}

	/** Whether the type is in the scope of the architecture. */
	public boolean isIncludedInScope(String type) {
		return scopeIncludePattern.matcher(type).matches()
				&& (scopeExcludePattern == null || !scopeExcludePattern.matcher(type).matches());
	}

	/** Whether legacy code mapping is used. */
	public boolean isLegacyCodeMapping() {
		return legacyCodeMapping;
	}

	/** Sets whether legacy code mapping is used. */
	public void setLegacyCodeMapping(boolean legacyCodeMapping) {
		this.legacyCodeMapping = legacyCodeMapping;
	}

	/** Whether only the structure is defined. */
	public boolean isStructureOnly() {
		return structureOnly;
	}

	/** Sets whether only the structure is defined. */
	public void setStructureOnly(boolean structureOnly) {
		this.structureOnly = structureOnly;
	}

	/** Returns all components (without the architecture itself). */
	public Set<ComponentNode> getAllComponents() {
		return new LinkedHashSet<>(getAllSubComponents());
	}

	/** Returns the component with the given name or null. */
	public @Nullable ComponentNode getComponentByName(String name) {
		for (ComponentNode component : getAllSubComponents()) {
			if (component.getName().equals(name)) {
				return component;
			}
		}
		return null;
	}

	/** Returns the creation and modification info. */
	public ArchitectureCreationModificationInfo getCreationAndModificationInfo() {
		return creationAndModificationInfo;
	}

	/** Sets the creation and modification info. */
	public void setCreationAndModificationInfo(ArchitectureCreationModificationInfo creationAndModificationInfo) {
		this.creationAndModificationInfo = creationAndModificationInfo;
	}

	/** Returns the unmatched types. */
	public List<String> getOrphans() {
		return orphans;
	}

	/** Sets the unmatched types. */
	public void setOrphans(List<String> orphans) {
		this.orphans = new ArrayList<>(orphans);
	}

	/** Returns the overlap warnings by component name. */
	public ListMap<String, String> getComponentOverlapWarnings() {
		return componentOverlapWarnings;
	}

	/** Sets the overlap warnings by component name. */
	public void setComponentOverlapWarnings(ListMap<String, String> componentOverlapWarnings) {
		this.componentOverlapWarnings = componentOverlapWarnings;
	}

	/** Returns the redundant include patterns by component name. */
	public ListMap<String, String> getRedundantIncludePatterns() {
		return redundantIncludePatterns;
	}

	/** Sets the redundant include patterns by component name. */
	public void setRedundantIncludePatterns(ListMap<String, String> redundantIncludePatterns) {
		this.redundantIncludePatterns = redundantIncludePatterns;
	}

	/** Returns the number of matches of each code mapping by component name. */
	public ListMap<String, Integer> getNumberOfMatches() {
		return numberOfMatches;
	}

	/** Sets the number of matches of each code mapping by component name. */
	public void setNumberOfMatches(ListMap<String, Integer> numberOfMatches) {
		this.numberOfMatches = numberOfMatches;
	}
}
