package org.solmerio.engine.commons.util;

/**
 * Jackson views (see {@link com.fasterxml.jackson.annotation.JsonView}) for serializing only
 * some of the properties.
 */
public class SerializationViews {

	/** View used to compare the configurations of two instances. */
	public static class InstanceComparisonView {
	}
}
