package com.melnevo.core.migration;

/**
 * A version of a file format that is written in a {@link MelnevoVersionContainer}. Implemented by
 * enums whose constants are declared in ascending version order.
 */
public interface IMigratableVersion {

	/**
	 * Migrates the JSON of a container written by the previous version to this version. Versions
	 * without changes return the JSON unchanged.
	 */
	String migrate(String json) throws MigrationException;
}
