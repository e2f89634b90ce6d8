package com.melnevo.index.testgap.dotnet;

import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

import eu.galriro.solmerio.engine.testgap.analysis.feature.dotnet.ProfilerIdFeature;
import eu.galriro.solmerio.engine.testgap.melnevo.SourceLocation;

/**
 * The source location of each .NET method, by assembly and method metadata token (see {@link #makeKey}), as read
 * from uploaded debug info.
 */
@Index(name = DotNetMethodMappingIndex.INDEX_NAME, options = { EStorageOption.BRANCHED })
public class DotNetMethodMappingIndex extends SerializationBasedValueIndex<SourceLocation> implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "dot-net-method-mappings";

	/** Separates the assembly name from the method token in a key. */
	public static final String KEY_SEPARATOR = "#!#";

	/** Constructor. */
	public DotNetMethodMappingIndex(IStore store) {
		super(store);
	}

	/** Returns the key of a method of an assembly. */
	public static String makeKey(String assemblyName, int methodToken) {
		return assemblyName + KEY_SEPARATOR + methodToken;
	}

	/** Returns the locations of the executed methods, in their order; null for a method without mapping. */
	public List<SourceLocation> getSourceLocations(List<ProfilerIdFeature> features) throws StorageException {
		return getValues(
				CollectionUtils.map(features, feature -> makeKey(feature.getAssemblyName(), feature.getMethodId())));
	}
}
