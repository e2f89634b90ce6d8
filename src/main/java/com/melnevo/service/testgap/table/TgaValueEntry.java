package com.melnevo.service.testgap.table;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.lib.commons.js_export.ExportAsType;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Represents a metric entry. Understands different types of "values" depending on the metric:
 *
 * Depending on the metric it can be for example a number or counter set
 */
@ExportToTypeScript
public class TgaValueEntry {

	/** Name of the metric defined in the service {@link  TgaTableService} */
	private static final String NAME_PROPERTY = "name";

	/** Description of the metric defined in the service {@link TgaTableService} */
	private static final String DESCRIPTION_PROPERTY = "description";

	/** The type of the metric as defined in: {@link EMetricValueType} */
	private static final String VALUE_TYPE_PROPERTY = "valueType";

	private static final String SUBTYPE_PROPERTY = "subType";

	private static final String VALUE_PROPERTY = "value";

	private static final String FIGURE_PROPERTY = "figure";

	@JsonProperty(NAME_PROPERTY)
	private String name;

	@JsonProperty(DESCRIPTION_PROPERTY)
	private String description;

	@JsonProperty(VALUE_TYPE_PROPERTY)
	private EMetricValueType valueType;

	@JsonProperty(SUBTYPE_PROPERTY)
	private EMetricValueType subType;

	/**
	 * Declared as Object because it holds either a counter map or a bare number. The export
	 * annotation gives TypeScript the union type.
	 */
	@JsonProperty(VALUE_PROPERTY)
	//@formatter:off
    private @ExportAsType(
        "TgaNumericValue | TgaAssessment") Object value;
	//@formatter:on

	@JsonProperty(FIGURE_PROPERTY)
	private ETgaFigure figure;

	/** Create metric entry from given attributes and tga value. */
	public TgaValueEntry(String name, String description, EMetricValueType valueType, ITgaValue testGapValue) {
		this.name = name;
		this.description = description;
		this.valueType = valueType;
		// subType always comes from the value itself, while valueType is passed in. Through the
		// figure constructor both are the same.
		this.subType = testGapValue.getValueType();
		// Stores the serializable form, not the ITgaValue wrapper.
		this.value = testGapValue.getSerializableValue();
	}

	/** Constructor used by jackson */
	@JsonCreator
	public TgaValueEntry(@JsonProperty(NAME_PROPERTY) String name, @JsonProperty(DESCRIPTION_PROPERTY) String description,
			@JsonProperty(VALUE_TYPE_PROPERTY) EMetricValueType valueType,
			@JsonProperty(SUBTYPE_PROPERTY) EMetricValueType subType, @JsonProperty(VALUE_PROPERTY) Object value,
			@JsonProperty(FIGURE_PROPERTY) ETgaFigure figure) {
		this.name = name;
		this.description = description;
		this.valueType = valueType;
		this.subType = subType;
		// Jackson reads an untyped value back as a map or a number, not as TgaAssessment or
		// TgaNumericValue.
		this.value = value;
		this.figure = figure;
	}

	/** Creates metric entry from given tga value representation and associated metric figure */
	public TgaValueEntry(ETgaFigure figure, ITgaValue value) {
		// The delegated constructor does not set figure, so it must be assigned here. Entries
		// built with the first constructor keep figure null.
		this(figure.getDisplayName(), figure.getDescription(), value.getValueType(), value);
		this.figure = figure;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}
}
