package org.solmerio.engine.index.dependencies;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Represents a project module of a programming language, which can consist of one or several files.
 * <p>
 * Contains information about the source files, the resources it belongs to and some other properties of the module.
 */
@IndexValueClass
public class ProjectModule implements Serializable, Comparable<ProjectModule> {

	/** Version id for serialization */
	private static final long serialVersionUID = 1;

	/** Name of the module. */
	private final String name;

	/** Set of uniform paths to the source files. */
	private final Set<String> sourceFiles = new HashSet<>();

	/** Set of uniform paths to files that are referenced by this module. */
	private final Set<String> moduleReferences = new HashSet<>();

	/**
	 * Indicates whether all transitive {@link #moduleReferences} of this module are visible.
	 */
	private final boolean transitiveReferences;

	/** Indicates whether all files within the containing directory must be included in this module. */
	private final boolean includeAllSourcesFromContainingDirectory;

	/** Constructor */
	public ProjectModule(String name, Collection<String> sourceFiles, Collection<String> moduleReferences,
			boolean includeAllSourcesFromContainingDirectory, boolean transitiveReferences) {
		// The name is the module's identity; it must not be null, because equals, hashCode and
		// compareTo use it directly.
		this.name = name;
		// Both collections are copied into sets owned by this module, which drops duplicates;
		// later changes to the passed collections do not reach it.
		this.sourceFiles.addAll(sourceFiles);
		this.moduleReferences.addAll(moduleReferences);
		this.includeAllSourcesFromContainingDirectory = includeAllSourcesFromContainingDirectory;
		this.transitiveReferences = transitiveReferences;
	}

	/** Returns the name of the module. */
	public String getName() {
		return name;
	}

	/** Returns the uniform paths to all source files, which belong to this module. */
	public Set<String> getSourceFiles() {
		// Callers cannot modify the returned set.
		return CollectionUtils.asUnmodifiable(sourceFiles);
	}

	/** Returns the references to other module files. */
	public Set<String> getModuleReferences() {
		return CollectionUtils.asUnmodifiable(moduleReferences);
	}

	/** Returns {@link #includeAllSourcesFromContainingDirectory}. */
	public boolean isIncludeAllSourcesFromContainingDirectory() {
		return includeAllSourcesFromContainingDirectory;
	}

	/** Returns {@link #transitiveReferences}. */
	public boolean isTransitiveReferences() {
		return transitiveReferences;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ProjectModule) {
			ProjectModule other = (ProjectModule) obj;
			// Only the name counts, so modules with equal names but different files, references or
			// flags are equal.
			return name.equals(other.name);
		}

		return false;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return name.hashCode();
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return name;
	}

	/** {@inheritDoc} */
	@Override
	public int compareTo(ProjectModule other) {
		// Orders alphabetically by name, which is consistent with equals.
		return name.compareTo(other.name);
	}

}
