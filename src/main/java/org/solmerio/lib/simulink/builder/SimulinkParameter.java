package org.solmerio.lib.simulink.builder;

import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A data dictionary entry of type `Simulink.Parameter`.
 */
@IndexValueClass
public class SimulinkParameter implements ISimulinkDataDictionaryEntry {

	/** Generated serial version UID (do not manually change this) */
	private static final long serialVersionUID = 1L;

	/**
	 * The name of this variable in the model workspace.
	 */
	private final String parameterName;

	/**
	 * The data type of this variable in the model workspace.
	 */
	private final String dataType;

	/**
	 * The dimensions of the value of this variable.
	 */
	private final Pair<Integer, Integer> dimensions;

	/**
	 * The initialization value of this parameter in the model workspace, stored as string.
	 */
	public final String value;

	/**
	 * The storage class of the parameter.
	 */
	public final String storageClass;

	/** Creates a parameter. */
	public SimulinkParameter(String parameterName, String dataType, String value, String storageClass,
							 Pair<Integer, Integer> dimensions) {
		this.parameterName = parameterName;
		this.dataType = dataType;
		this.value = value;
		// May be null; the model workspace parser always passes null here.
		this.storageClass = storageClass;
		this.dimensions = dimensions;
	}

	/** Creates a parameter. */
	public SimulinkParameter(String parameterName, String dataType, String value, String storageClass) {
		// Without dimensions, getDimensions returns null.
		this(parameterName, dataType, value, storageClass,null);
	}


	@Override
	public String getEntryType() {
		// This label is reported for every parameter flavor the parser maps here, including
		// "Simulink.DualScaledParameter", "SimulinkDemos.Parameter" and "mpt.Parameter".
		return "Simulink.Parameter";
	}

	@Override
	public String getDataType() {
		return dataType;
	}

	@Override
	public String getName() {
		return parameterName;
	}

	/**
	 * Returns null when built without dimensions or when the source object was not
	 * two-dimensional; callers must handle null.
	 */
	public Pair<Integer, Integer> getDimensions() {
		return dimensions;
	}

	@Override
	public String toString() {
		return getEntryType() + " " + parameterName;
	}
}
