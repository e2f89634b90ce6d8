package com.melnevo.index.testimpact;

import java.util.HashMap;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;

import com.melnevo.index.testgap.MethodLocation;

/** A two-way mapping between method locations and their {@link MethodId}s. */
public class MethodIdMap {

	/** The ids by location. */
	private final Map<MethodLocation, MethodId> idsByLocation = new HashMap<>();

	/** The locations by id. */
	private final Map<MethodId, MethodLocation> locationsById = new HashMap<>();

	/** Adds a mapping. */
	public void add(MethodLocation location, MethodId methodId) {
		idsByLocation.put(location, methodId);
		locationsById.put(methodId, location);
	}

	/** Returns the id of the location, or <code>null</code>. */
	public @Nullable MethodId getMethodId(MethodLocation location) {
		return idsByLocation.get(location);
	}

	/** Returns the location of the id, or <code>null</code>. */
	public @Nullable MethodLocation getMethodLocation(MethodId methodId) {
		return locationsById.get(methodId);
	}
}
