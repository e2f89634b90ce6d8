package com.melnevo.index.architecture;

import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.lib.commons.collections.ListMap;

/** Looks up the file that defines a type matched by an architecture. */
public interface ITypeToFileLookup {

	/** Returns the uniform path of the file that defines the given type or null if unknown. */
	@Nullable
	String getFile(String type);

	/**
	 * Creates the lookup for the given architecture. In a file-based architecture the matched types are the files
	 * themselves, otherwise the first file defining a type is used.
	 */
	static ITypeToFileLookup create(ArchitectureDefinition architecture, ListMap<String, String> typeToFilesLookup) {
		if (architecture.isFileBased()) {
			return type -> type;
		}
		return type -> {
			List<String> files = typeToFilesLookup.getCollection(type);
			if (files == null || files.isEmpty()) {
				return null;
			}
			return files.get(0);
		};
	}
}
