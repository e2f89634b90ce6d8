package org.solmerio.lib.simulink.builder;

import java.util.Arrays;

import org.solmerio.lib.commons.test.IndexValueClass;

/** A plain MATLAB variable (no Simulink object) of a model workspace, with its value as text. */
@IndexValueClass
public class MatlabVariable implements ISimulinkDataDictionaryEntry {

	private static final long serialVersionUID = 1L;

	/** The name of the variable. */
	private final String name;

	/** The MATLAB type, e.g. "Double" or "Cell". */
	private final String type;

	/** The dimensions of the value. */
	private final int[] dimensions;

	/** The value as text. */
	public final String value;

	/** Constructor. */
	public MatlabVariable(String name, String type, int[] dimensions, String value) {
		this.name = name;
		this.type = type;
		this.dimensions = dimensions;
		this.value = value;
	}

	@Override
	public String getEntryType() {
		return "MATLAB variable";
	}

	@Override
	public String getDataType() {
		return type;
	}

	@Override
	public String getName() {
		return name;
	}

	/** Returns the dimensions of the value. */
	public int[] getDimensions() {
		return dimensions.clone();
	}

	@Override
	public String toString() {
		return getEntryType() + " " + name + " " + Arrays.toString(dimensions);
	}
}
