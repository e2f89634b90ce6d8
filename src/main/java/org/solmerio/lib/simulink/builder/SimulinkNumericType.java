package org.solmerio.lib.simulink.builder;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.simulink.types.SimulinkDataTypeUtils;

/**
 * A data dictionary entry of type `Simulink.NumericType`.
 */
@IndexValueClass
public class SimulinkNumericType implements ISimulinkDataDictionaryEntry {

    /** Generated serial version UID (do not manually change this) */
    private static final long serialVersionUID = 1L;

    /**
     * The name of this variable in the model workspace.
     */
    private final String typeName;

    /**
     * The raw data type of this variable in the model workspace.
     */
    public final String rawDataType;

    /**
     * The sanitized data type of this variable in the model workspace.
     */
    private final String sanitizedDataType;

    /** Creates a numeric type. */
    public SimulinkNumericType(String typeName, String dataType) {
        this.typeName = typeName;
        this.rawDataType = dataType;
        // The type is sanitized once here; getDataType returns the sanitized form, while the
        // unmodified input stays available in rawDataType. An absent type stays null.
        this.sanitizedDataType = dataType == null ? null
                : SimulinkDataTypeUtils.sanitizeTypeFromSimulinkModel(dataType, true);
    }

    @Override
    public String getEntryType() {
        // The label is constant, so toString yields e.g. "Simulink.NumericType myType" for the
        // name myType.
        return "Simulink.NumericType";
    }

    @Override
    public String getDataType() {
        return sanitizedDataType;
    }

    @Override
    public String getName() {
        return typeName;
    }

    @Override
    public String toString() {
        return getEntryType() + " " + typeName;
    }
}
