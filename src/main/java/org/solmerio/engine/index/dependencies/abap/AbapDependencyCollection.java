package org.solmerio.engine.index.dependencies.abap;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.abap.UniqueAbapElementName;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.index.dependencies.DependencyExtractionSettings;
import org.solmerio.engine.index.dependencies.ITypeLookupEnvironment;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Collects the dependencies of an ABAP element on other ABAP objects. A named
 * object is resolved, for each of its possible object types in order, to a
 * known type of the project (its unique name), else to the path of a
 * third-party object. An object that is found neither way is unresolved: it is
 * kept under an unknown-object name only if third-party dependencies are
 * included.
 */
public class AbapDependencyCollection {

	/** Prefix of the dependency names of unknown objects. */
	private static final String UNKNOWN_OBJECT_PREFIX = "<unknown>/";

	/** The uniform path of the element whose dependencies are collected. */
	private final String uniformPath;

	/** The settings of the extraction. */
	private final DependencyExtractionSettings settings;

	/** The lookup environment of the known types. */
	private final ITypeLookupEnvironment typeLookupEnvironment;

	/** The paths of third-party objects (may be null). */
	private final AbapThirdPartyPathsIndex thirdPartyPathsIndex;

	/** The collected dependencies with their locations. */
	private final ListMap<String, ElementLocation> dependencies = new ListMap<>();

	/** Constructor. */
	public AbapDependencyCollection(String uniformPath, DependencyExtractionSettings settings,
			ITypeLookupEnvironment typeLookupEnvironment, AbapThirdPartyPathsIndex thirdPartyPathsIndex) {
		this.uniformPath = uniformPath;
		this.settings = settings;
		this.typeLookupEnvironment = typeLookupEnvironment;
		this.thirdPartyPathsIndex = thirdPartyPathsIndex;
	}

	/**
	 * Adds the dependency on the object with the given name, which is of one of
	 * the possible object types, found at the location.
	 */
	public void addDependency(String objectName, ElementLocation location,
			EnumSet<EAbapObjectType> possibleObjectTypes) throws StorageException {
		String name = objectName.toUpperCase();
		for (EAbapObjectType objectType : possibleObjectTypes) {
			String uniqueName = new UniqueAbapElementName(objectType, name).getUniqueName();
			if (typeLookupEnvironment.isKnownType(uniqueName)) {
				addDependency(uniqueName, location);
				return;
			}
		}

		if (thirdPartyPathsIndex != null) {
			List<String> keys = new ArrayList<>();
			for (EAbapObjectType objectType : possibleObjectTypes) {
				keys.add(AbapThirdPartyPathsIndex.createKey(objectType, name));
			}
			for (String path : thirdPartyPathsIndex.getObjectPathsForKeys(keys)) {
				if (path != null) {
					addDependency(path, location);
					return;
				}
			}
		}

		String unknownName;
		if (possibleObjectTypes.size() == 1) {
			unknownName = getDependencyNameForUnknownObjectOfType(name, possibleObjectTypes.iterator().next());
		} else {
			unknownName = getDependencyNameForUnknownObjectAndType(name);
		}
		typeLookupEnvironment.registerUnresolvedType(unknownName);
		if (settings.includeThirdPartyDependencies) {
			addDependency(unknownName, location);
		}
	}

	/** Adds a dependency unless it is the element itself. */
	private void addDependency(String dependency, ElementLocation location) {
		if (!dependency.equals(uniformPath)) {
			dependencies.add(dependency, location);
		}
	}

	/** Returns the collected dependencies with their locations. */
	public ListMap<String, ElementLocation> getDependencies() {
		return dependencies;
	}

	/** Returns the dependency name of an unknown object of which the type is known. */
	public static String getDependencyNameForUnknownObjectOfType(String objectName, EAbapObjectType objectType) {
		return UNKNOWN_OBJECT_PREFIX + new UniqueAbapElementName(objectType, objectName).getUniqueName();
	}

	/** Returns the dependency name of an unknown object of which the type is not known either. */
	public static String getDependencyNameForUnknownObjectAndType(String objectName) {
		return UNKNOWN_OBJECT_PREFIX + objectName.toUpperCase();
	}
}
