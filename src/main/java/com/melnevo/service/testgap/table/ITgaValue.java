package com.melnevo.service.testgap.table;

import org.solmerio.engine.index.shared.EMetricValueType;

/** A value of a test gap table figure. */
public interface ITgaValue {

	/** Returns the value in the form that is serialized. */
	Object getSerializableValue();

	/** Returns the type of the value. */
	EMetricValueType getValueType();
}
