package org.solmerio.engine.index.dependencies;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Holds the dependencies for a single type: A list of other types. */
@ExportToTypeScript
@IndexValueClass
public class TypeDependencies implements Serializable {

	/** Version id for serialization */
	private static final long serialVersionUID = 1;

	/** Type which has dependencies. */
	@JsonProperty("type")
	private final String type;

	/** Dependencies of this type with their locations. */
	@JsonProperty("dependencies")
	private final Map<String, List<ElementLocation>> dependencies;

	/** Constructor. */
	public TypeDependencies(String type,
			ListMap<String, ElementLocation> dependencies) {
		// A null or empty type name fails this assertion.
		CCSMAssert.isFalse(StringUtils.isEmpty(type), "type must not be empty");
		CCSMAssert.isNotNull(dependencies);

		this.type = type;
		// Keys are copied into a map owned by this object, so later changes to the ListMap's key
		// set do not affect it.
		this.dependencies = new HashMap<>();
		for (String dependency : dependencies.getKeys()) {
			this.dependencies.put(dependency, dependencies.getCollection(dependency));
		}
	}

	/** Returns the type. */
	public String getType() {
		return type;
	}

	/** Returns the to dependencies 'pointing' at. */
	public UnmodifiableSet<String> getDependencies() {
		// Only the names of the dependency targets, without locations; callers cannot modify this
		// set.
		return CollectionUtils.asUnmodifiable(dependencies.keySet());
	}

	/** Returns locations of the dependencies in their targets. */
	public Map<String, List<ElementLocation>> getDependencyLocations() {
		// Shallow copy: the map is new, but the location lists are the same ones this object
		// holds.
		return new HashMap<>(dependencies);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return type + " -> " + dependencies;
	}
}
