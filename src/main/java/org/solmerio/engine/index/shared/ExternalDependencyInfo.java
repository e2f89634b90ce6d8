package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Information on a node's external dependencies.
 *
 * This class is a container for a list of {@link Dependency} entries.
 */
@IndexValueClass(containedInBackup = true)
public class ExternalDependencyInfo implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** List of {@link Dependency} entries. */
	private final List<Dependency> dependencies = new ArrayList<>();

	/** Constructor. */
	public ExternalDependencyInfo(Collection<Dependency> dependencies) {
		// Entries are copied into the own list, so later changes to the argument collection don't
		// show here. A null collection throws a NullPointerException.
		this.dependencies.addAll(dependencies);
	}

	/** Returns the dependencies. */
	public List<Dependency> getDependencies() {
		// This returns the internal list, not a copy. Adding or removing through it changes this
		// object.
		return dependencies;
	}

	/**
	 * Represents an external dependency with a target and its locations on an
	 * element.
	 */
	@IndexValueClass(containedInBackup = true)
	public static class Dependency implements Serializable {

		/** Serial version UID. */
		private static final long serialVersionUID = 1L;

		/** The target of the dependency. */
		private String target;

		/** The {@link TextRegionLocation}s for the dependency. */
		private List<TextRegionLocation> locations;

		/** Constructor. */
		public Dependency(String target, List<TextRegionLocation> locations) {
			this.target = target;
			// The locations list is kept by reference and may be null. Changes the caller makes to
			// it afterwards are visible here.
			this.locations = locations;
		}

		/** Returns the target of this dependency. */
		public String getTarget() {
			return target;
		}

		/** Returns the locations of this dependency. */
		public List<TextRegionLocation> getLocations() {
			return locations;
		}
	}
}
