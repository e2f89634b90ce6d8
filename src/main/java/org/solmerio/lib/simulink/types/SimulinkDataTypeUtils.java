package org.solmerio.lib.simulink.types;

import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.solmerio.lib.simulink.builder.SimulinkAliasType;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkConstants;
import org.solmerio.lib.simulink.model.SimulinkInPort;
import org.solmerio.lib.simulink.model.SimulinkPortBase;
import org.solmerio.lib.simulink.util.SimulinkUtils;
import org.jspecify.annotations.Nullable;

/** A helper class for everything related to Simulink datatypes. */
public final class SimulinkDataTypeUtils {

	/** These are the blocks that definitely do not use back propagation */
	private static final Set<String> TYPES_WITHOUT_BACKPROPAGATION = CollectionUtils.asHashSet(
			"SubSystem", "DataTypeConversion", "S-Function", "BusSelector", "BusCreator", "Terminator",
			"RelationalOperator", "PreLookup");

	/**
	 * These blocks have source other than subsystem and use back propagation
	 */
	private static final Set<String> SOURCE_TYPES_WITH_BACKPROPAGATION = CollectionUtils.asHashSet("Difference",
			"First Order Transfer Fcn", "Transfer Fcn Real Zero", "Lead or Lag Compensator",
			"Discrete Transfer Function with Initial Outputs", "Discrete Transfer Function with Initial States",
			"Discrete Derivative", "Algebraic Constraint", "Slider Gain");

	/** All data types that are floating point data types. */
	private static final Set<String> FLOATING_POINT_DATA_TYPES = CollectionUtils.asHashSet("double", "single", "half");

	/** All data types that are numeric data types. */
	private static final Set<String> NUMERIC_DATA_TYPES = CollectionUtils.unionSet(
			CollectionUtils.asHashSet("int64", "int32", "int16", "int8", "uint64", "uint32", "uint16", "uint8"),
			FLOATING_POINT_DATA_TYPES);

	/** All data types that are built-in data types. */
	private static final Set<String> BUILT_IN_DATA_TYPES = CollectionUtils.unionSet(NUMERIC_DATA_TYPES,
			CollectionUtils.asHashSet("boolean", "string"));

	/** All data types that are unsigned numeric data types. */
	private static final Set<String> UNSIGNED_INT_DATA_TYPES = CollectionUtils.asHashSet("uint8", "uint16", "uint32",
			"uint64");

	/**
	 * All blocks where the input type is used as output type.
	 * <p>
	 * Note: This list is most likely not complete. It would be good to also
	 * consider blocks like Merge, RateTransition, LookupND, ...
	 */
	private static final Set<String> INPUT_TYPE_INHERITING_BLOCKS = CollectionUtils.asHashSet("BusSelector",
			"Concatenate", "Demux", "Selector");

	/**
	 * Only these block types can report internal rule inheritance in usesInternalRuleInheritance.
	 */
	private static final Set<String> INTERNAL_RULE_INHERITING_BLOCKS = CollectionUtils.asHashSet("Sum", "Product");

	/**
	 * @param dataType
	 *            the name of the data type
	 * @return true if dataType is a built-in data type, false otherwise.
	 */
	public static boolean isBuiltInDataType(String dataType) {
		return BUILT_IN_DATA_TYPES.contains(dataType);
	}

	/**
	 * @param dataType
	 *            the name of the data type
	 * @return true if dataType is a numeric data type, false otherwise.
	 */
	public static boolean isNumericDataType(String dataType) {
		return NUMERIC_DATA_TYPES.contains(dataType);
	}

	/**
	 * @param dataType
	 *            the name of the data type
	 * @return true if dataType is a floating point data type, false otherwise.
	 */
	public static boolean isFloatingPointDataType(String dataType) {
		return FLOATING_POINT_DATA_TYPES.contains(dataType);
	}

	/**
	 * @param dataType
	 *            the name of the data type
	 * @return true if dataType is an unsigned numeric data type, false
	 *         otherwise.
	 */
	public static boolean isUnsignedIntDataType(String dataType) {
		return UNSIGNED_INT_DATA_TYPES.contains(dataType);
	}

	/**
	 * @param dataType
	 *            the name of the data type
	 * @return true if dataType is a enum data type, false otherwise.
	 */
	public static boolean isEnumDataType(String dataType) {
		// Enum types are recognized by an "Enum:" prefix or a leading "?". Null gives false.
		return dataType != null && (dataType.startsWith("Enum:") || dataType.startsWith("?"));
	}

	/**
	 * @param dataType
	 *            the name of the data type
	 * @return true if dataType is a bus data type, false otherwise.
	 */
	public static boolean isBusDataType(String dataType) {
		// Prefix test only, so both "Bus" and "Bus: X" count. Null gives false.
		return dataType != null && dataType.startsWith("Bus");
	}

	/**
	 * The data type of a value cannot be determined definitely, thus this method
	 * is an estimate and not guaranteed to be accurate.
	 *
	 * @param value
	 *            the value to determine the data type for
	 * @return the data type of the value
	 */
	public static String determineDataTypeOfValue(@Nullable String value) {
		// Both null and "" give "Unknown".
		if (StringUtils.isEmpty(value)) {
			return "Unknown";
		} else if ("true".equals(value) || "false".equals(value)) {
			return "boolean";
		} else {
			// Simulink considers a sign, numbers, and the dot in a double as part
			// of the value, thus possibly: "-.34d"
			Pattern numberPattern = Pattern.compile("\\p{Nd}");
			// find() accepts a single Unicode decimal digit anywhere, so "-.34d" and also "abc1"
			// both give "double".
			if (numberPattern.matcher(value).find()) {
				return "double";
			} else {
				return "Unknown";
			}
		}
	}

	/**
	 * Selects and returns a floating point datatype with the largest range of
	 * values from dataTypes.
	 */
	public static Optional<String> selectFloatingPointDataTypeWithLargestRange(Set<String> dataTypes) {
		// Checked from widest to narrowest, so a set holding both single and half yields "single".
		if (dataTypes.contains("double")) {
			return Optional.of("double");
		} else if (dataTypes.contains("single")) {
			return Optional.of("single");
		} else if (dataTypes.contains("half")) {
			return Optional.of("half");
		}
		return Optional.empty();
	}

	/**
	 * Returns the smallest Datatype that can hold either of the numerics.
	 */
	public static ENumericDataType getContainingDataType(Set<ENumericDataType> dataTypes) {
		// A lone boolean stays boolean. Mixed with other types, it is treated as uint8 for the
		// lower bound.
		if (dataTypes.size() == 1 && dataTypes.contains(ENumericDataType.BOOLEAN)) {
			return ENumericDataType.BOOLEAN;
		} else if (dataTypes.isEmpty()) {
			// Fallback if no numeric data types are given
			return ENumericDataType.DOUBLE;
		}
		// The code could be optimized for the case when there are less than 2
		// elements in dataTypes by returning the max value directly.
		ENumericDataType typeWithHighestMaxValue = dataTypes.stream()
				.max(Comparator.comparing(ENumericDataType::max)).get();
		// The lower and upper bound are chosen separately because they can come from different
		// types. For {uint16, int8}, the lowest min is int8 and the highest max is uint16, and the
		// matrix picks a type covering both.
		ENumericDataType typeWithLowestMinValue = dataTypes.stream()
				.min(Comparator.comparing(ENumericDataType::min)).get();
		// A boolean lower bound is looked up as uint8, in line with the boolean-to-uint8 mapping
		// used elsewhere in this class.
		if (typeWithLowestMinValue == ENumericDataType.BOOLEAN) {
			typeWithLowestMinValue = ENumericDataType.UINT8;
		}
		return NarrowestContainingTypeMatrix.getNarrowestContainingType(typeWithLowestMinValue, typeWithHighestMaxValue);
	}

	/**
	 * Selects and returns a datatype with largest range of values from
	 * {@code dataTypes}.
	 *
	 */
	public static String selectDataTypeWithLargestRange(Set<String> dataTypes) {

		// Floating point wins over every other kind. {"int8", "double"} gives "double", and {"Bus:
		// X", "single"} gives "single".
		Optional<String> optionalFloatingDataType = selectFloatingPointDataTypeWithLargestRange(dataTypes);
		if (optionalFloatingDataType.isPresent()) {
			return optionalFloatingDataType.get();
		}

		// A name that is not an ENumericDataType constant (case-insensitive) hands the whole
		// decision to the non-numeric rules. For example, {"int8", "Unknown"} yields "Unknown",
		// not "int8".
		Set<String> nonNumericDataTypes = dataTypes.stream()
				.filter(Objects::nonNull)
				.filter(type -> !EnumUtils.isValidEnum(ENumericDataType.class, type.toUpperCase(Locale.ROOT)))
				.collect(Collectors.toSet());

		if (!nonNumericDataTypes.isEmpty()) {
			return selectDataTypeWithLargestRangeForNonNumerics(nonNumericDataTypes);
		}

		// Reached only when every name is numeric. An empty input set ends here and yields
		// "double".
		ENumericDataType enums = dataTypes.stream().filter(Objects::nonNull).map(s -> ENumericDataType.valueOf(s.toUpperCase(Locale.ROOT)))
				.max(Comparator.comparing(ENumericDataType::max)).orElse(ENumericDataType.DOUBLE);
		// Boolean never beats uint8 here: with both present, the result is uint8.
		if (enums == ENumericDataType.BOOLEAN && dataTypes.contains("uint8")) {
			enums = ENumericDataType.UINT8;
		}

		// Lower-cased so the result matches the Simulink names used throughout, e.g. UINT16 gives
		// "uint16".
		return enums.name().toLowerCase(Locale.ROOT);
	}

	private static String selectDataTypeWithLargestRangeForNonNumerics(Set<String> nonNumerics) {
		if (nonNumerics.isEmpty()) {
			return "Unknown";
		}
		// Buses take precedence over other non-numeric names. Among several, the lexicographically
		// smallest is returned so the result does not depend on set iteration order.
		Set<String> busDataTypes = nonNumerics.stream().filter(SimulinkDataTypeUtils::isBusDataType)
				.collect(Collectors.toSet());
		if (!busDataTypes.isEmpty()) {
			return busDataTypes.stream().min(String::compareTo).get();
		}

		// "Unknown" is returned only when no other name remains; otherwise the lexicographically
		// smallest name is picked.
		Set<String> nonUnknownDataTypes = nonNumerics.stream()
				.filter(type -> !"Unknown".equals(type)).collect(Collectors.toSet());
		if (!nonUnknownDataTypes.isEmpty()) {
			return nonUnknownDataTypes.stream().min(String::compareTo).get();
		}

		return "Unknown";
	}

	/**
	 * Widens by one step: boolean to uint8, uint8 to uint16, int32 to int64. fixdt, enum and
	 * string map to themselves. Everything else, including int64, uint64, floating types and
	 * unknown names, gives "double". A null argument throws NullPointerException at the switch.
	 */
	public static String getDataTypeWithLargerRange(String dataType) {
		// TODO: this can be simplified - just compare max values
		if ("fixdt".equals(dataType)) {
			return "fixdt";
		}
		if ("enum".equals(dataType)) {
			return "enum";
		}
		if ("string".equals(dataType)) {
			return "string";
		}

		switch (dataType) {
		case ("uint32"):
			return "uint64";
		case ("int32"):
			return "int64";
		case ("uint16"):
			return "uint32";
		case ("int16"):
			return "int32";
		case ("uint8"):
			return "uint16";
		case ("int8"):
			return "int16";
		case ("boolean"):
			return "uint8";
		default:
			// Floating point data types
			return "double";
		}
	}

	/**
	 * Only the max values are compared; the lower bounds are ignored. Both names must match an
	 * ENumericDataType constant case-insensitively, or the assertions fail.
	 */
	public static int compareRangeOfNumericDataTypes(String dataType1, String dataType2) {
		String enumDataType1 = dataType1.toUpperCase(Locale.ROOT);
		String enumDataType2 = dataType2.toUpperCase(Locale.ROOT);

		CCSMAssert.isTrue(EnumUtils.isValidEnum(ENumericDataType.class, enumDataType1),
				enumDataType1 + " is no valid enum in " + ENumericDataType.class.getSimpleName());
		CCSMAssert.isTrue(EnumUtils.isValidEnum(ENumericDataType.class, enumDataType2),
				enumDataType2 + " is no valid enum in " + ENumericDataType.class.getSimpleName());

		ENumericDataType e1 = ENumericDataType.valueOf(enumDataType1);
		ENumericDataType e2 = ENumericDataType.valueOf(enumDataType2);

		return e1.max().compareTo(e2.max());
	}

	/**
	 * Returns true of one of the given data types is a fixed point data type.
	 */
	public static boolean containsFixedPointDataTypes(Set<String> dataTypes) {
		// Only the exact entry "fixdt" counts, which is the form produced by
		// sanitizeTypeFromSimulinkModel.
		return dataTypes.contains("fixdt");
	}

	/**
	 * Determines if all edges have ranges that are fully contained in the largest
	 * range of the data types
	 *
	 * @param dataTypes
	 *            the data types to check
	 * @return true, if all data ranges are compatible, false otherwise
	 */
	public static boolean rangesAreCompatible(Set<ENumericDataType> dataTypes) {
		// True when one input type already contains all the others. An empty set gives false,
		// because its fallback DOUBLE is not in it.
		return dataTypes.contains(getContainingDataType(dataTypes));
	}

	private static ENumericDataType getSmallestDataType(Set<ENumericDataType> dataTypes) {
		// Selects the element with the smallest max value
		return dataTypes.stream().min(Comparator.comparing(ENumericDataType::max)).orElse(ENumericDataType.DOUBLE);
	}

	/**
	 * Returns the numbers of the input ports data are read on. The control port
	 * of blocks like Switch or MultiPortSwitch is excluded.
	 *
	 * @return the numbers of the input ports that do not only provide control
	 *         information to the block
	 */
	public static Set<String> getInputDataPortNumbers(SimulinkBlock block) {
		// Port indices are strings. Switch drops "2" and MultiPortSwitch drops "1". For other
		// blocks the control number is null, equals(null) is false, and every port is kept.
		return block.getInPorts().stream().map(SimulinkPortBase::getIndex)
				.filter(inport -> !inport.equals(getInputControlPortNumber(block))).collect(Collectors.toSet());
	}

	/**
	 * Returns the port number of the inpot port providing control information for
	 * the Switch block. For blocks that have no control port, null is returned.
	 *
	 * @return the numbers of the port where the control signals is passed
	 */
	public static String getInputControlPortNumber(SimulinkBlock block) {
		// A null result matches no port index in the equals comparisons of the callers in this
		// class.
		switch (block.getType()) {
		case "Switch":
			return "2";
		case "MultiPortSwitch":
			return "1";
		default:
			return null;
		}
	}

	/**
	 * Some ports such as control ports do not use back propagation. For this
	 * purpose, this function checks if a given port does back propagation.
	 *
	 * @return true if port is not a source port of the block, false otherwise
	 */
	public static boolean isPortWithBackPropagation(@Nullable SimulinkInPort inPort) {
		// A null port, an untyped block or a listed type never back-propagates.
		if (inPort == null) {
			return false;
		}
		SimulinkBlock block = inPort.getBlock();
		String type = block.getType();
		if (type == null) {
			return false;
		}
		if (TYPES_WITHOUT_BACKPROPAGATION.contains(type)) {
			return false;
		}
		// Reference blocks back-propagate only when their source type is listed.
		if ("Reference".equals(type)
				&& !SOURCE_TYPES_WITH_BACKPROPAGATION.contains(block.getSourceType())) {
			return false;
		}
		// The control port of Switch or MultiPortSwitch never back-propagates.
		return !inPort.getIndex().equals(getInputControlPortNumber(block));
	}

	/**
	 * Get the first parameter value of a fixed point function.
	 *
	 * @param fixedDataType
	 *            The fixpoint function
	 * @param keepOriginalFixedPointFunction
	 *            Whether the whole original function should be kept in the result
	 *            in case its return value (the first parameter) is not a valid
	 *            data type, e.g. fixdt(MyEnum). If true, the whole function is
	 *            kept. If false it is replaced with just 'fixdt' without
	 *            parameters
	 * @return The given data type if it does not start with fixdt. Otherwise,
	 *         the first parameter of the fixdt call is returned if it represents
	 *         a valid data type, i.e. one of {@link ENumericDataType}. Otherwise
	 *         the whole function is returned or no parameters depending on the
	 *         flags.
	 */
	public static String getRealDataTypeOfFixedDataType(String fixedDataType, boolean keepOriginalFixedPointFunction) {
		if (!fixedDataType.startsWith("fixdt")) {
			return fixedDataType;
		}
		// StringUtils.split drops empty tokens. "fixdt('uint8')" splits into ["fixdt(", "uint8",
		// ")"] and returns "uint8", while "fixdt(1,16)" has no quotes, gives a single part and
		// falls through.
		String[] parts = StringUtils.split(fixedDataType, "'");
		// Function parameters are separated by '. Thus the next part is the
		// first parameter, i.e. the return value.
		if (parts.length > 1) {
			String numericType = parts[1];
			// The name is matched case-insensitively, but the parameter is returned with its
			// original casing.
			if (EnumUtils.isValidEnum(ENumericDataType.class, numericType.toUpperCase(Locale.ROOT))) {
				return numericType;
			}
		}
		if (keepOriginalFixedPointFunction) {
			return fixedDataType;
		}
		return "fixdt";
	}

	/**
	 * Normalizes data type names.
	 *
	 * <ul>
	 * <li>We use "boolean" as canonical type name (Simulink uses "logical" e.g. in
	 * signal objects)
	 * </ul>
	 */
	public static @Nullable String normalizeDataType(@Nullable String dataTypeFromSimulinkModel) {
		if (dataTypeFromSimulinkModel == null) {
			return null;
		}

		// Simulink uses "logical" as data type name to denote booleans, which occurs
		// e.g. in signal objects. However, we name it "boolean" within our code.
		if ("logical".equalsIgnoreCase(dataTypeFromSimulinkModel)) {
			return "boolean";
		}

		return dataTypeFromSimulinkModel;
	}

	/**
	 * Extracts the data type from a block if it has an explicitly set output data
	 * type. This does not resolve the type, which can be inherited explicitly or
	 * implicitly or be the alias for a complex type.
	 */
	public static String getUnresolvedOutputDataType(SimulinkBlock block) {
		String dataType;
		// Each of these block kinds keeps its output type in a different parameter. The value may
		// be null if the parameter is absent, and normalizeDataType passes null through.
		if (block.isOfType("LookupNDDirect")) {
			dataType = block.getParameter("TableDataTypeStr");
		} else if (block.isOfSourceType("PID 1dof") || block.isOfSourceType("PID 2dof")) {
			dataType = block.getParameter("SumOutDataTypeStr");
		} else if (block.isOfType("PreLookup")) {
			dataType = block.getParameter("FractionDataTypeStr");
		} else if (block.isOfType("ForIterator")) {
			dataType = block.getParameter("IterationVariableDataType");
		} else {
			dataType = block.getParameter("OutDataTypeStr");
		}
		return normalizeDataType(dataType);
	}

	/**
	 * Sanitizes a raw type name from the XML model.
	 * <p>
	 * Simulink allows the definition of various types. In some cases, it's hard to
	 * distinguish between the type names. For example, "Fixed point: ..." isn't a
	 * distinguishable name for the whole set of types which starts with "Fixed
	 * point: ". As another example, Bus types have a similar name pattern. For
	 * reasons of distinguishability, we use a sanitized list with type names for
	 * some simulink data types.
	 *
	 * @param rawTypeName
	 *            the raw type from the model
	 * @param returnRawTypeIfUnknown
	 *            if <code>false</code>, the returned type will be "Unknown" for
	 *            not available / default values, otherwise it is the provided
	 *            rawTypeName
	 * @return the sanitized type name
	 */
	public static String sanitizeTypeFromSimulinkModel(String rawTypeName, boolean returnRawTypeIfUnknown) {
		// A case-insensitive match returns the canonical spelling. This is checked before the
		// prefix rules, so standard names are never collapsed.
		for (String typeName : SimulinkConstants.DataType.STANDARD_TYPES_NAMES) {
			if (typeName.equalsIgnoreCase(rawTypeName)) {
				return typeName;
			}
		}

		// Every fixed-point variant collapses to "fixdt" and every bus to "Bus", so
		// containsFixedPointDataTypes and isBusDataType recognize them. rawTypeName must not be
		// null.
		if (rawTypeName.startsWith("Fixed-point: ")) {
			return "fixdt";
		}

		if (rawTypeName.startsWith("Bus: ")) {
			return "Bus";
		}

		if (returnRawTypeIfUnknown) {
			return rawTypeName;
		}

		return "Unknown";
	}

	/**
	 * Checks if the given block has the &quot;Inherit: auto&quot; output data type.
	 * <p>
	 * The sum and product block are also flagged as &quot;Inherit: auto&quot; in
	 * the data dictionary but have an other inheritance scheme -
	 * &quot;Inherit: Inherit via internal rule&quot;. This method does not check
	 * for that.
	 */
	public static boolean usesInheritAuto(SimulinkBlock block) {
		String outputDataType = getUnresolvedOutputDataType(block);
		// Exact, case-sensitive match of the parameter value.
		return "Inherit: auto".equals(outputDataType);
	}

	/**
	 * Checks if the given block has the &quot;Inherit: Inherit via internal
	 * rule&quot; output data type and therefore uses the internal rule
	 * inheritance.
	 * <p>
	 * Currently this can only be true for sum, product, and subtraction blocks. It
	 * might be true for other blocks as well if the source type is set
	 * accordingly.
	 */
	public static boolean usesInternalRuleInheritance(SimulinkBlock block) {
		String outputDataType = getUnresolvedOutputDataType(block);
		// Both the block type and the parameter value must match; either alone is not enough.
		return INTERNAL_RULE_INHERITING_BLOCKS.contains(block.getType())
				&& "Inherit: Inherit via internal rule".equals(outputDataType);
	}

	/**
	 * Checks if the given block inherits its type in an implicitly or automatically
	 * way.
	 * <p>
	 * Currently this can be the case for sum, product, subtraction, bus selector,
	 * switch, merge, demux blocks.
	 * <p>
	 */
	public static boolean hasAutoOrImplicitTypeInheritance(SimulinkBlock block) {
		String outputDataType = getUnresolvedOutputDataType(block);
		// For input-inheriting blocks, an absent output type parameter counts as inheritance.
		boolean isInputInheritingBlockWithoutDataType = INPUT_TYPE_INHERITING_BLOCKS.contains(block.getType())
				&& outputDataType == null;
		return usesInheritAuto(block) || usesInternalRuleInheritance(block) || isInputInheritingBlockWithoutDataType;
	}

	/** Converts a set of strings into a set of ENumericDataTypes */
	public static Set<ENumericDataType> createEIntegerDataTypeSet(Set<String> dataTypes) {
		// This provides a set with all names of the defined values
		Set<String> validEnumNames = Arrays.stream(ENumericDataType.values()).map(Enum::name)
				.collect(Collectors.toSet());
		// Nulls and the "Unknown" and "NOT_CONNECTED" placeholders are dropped. Names are matched
		// case-insensitively, so "int8" and "INT8" collapse to one entry. If nothing is numeric,
		// the result is empty.
		return dataTypes.stream()
				.filter(type -> type != null && !type.equals("Unknown") && !type.equals("NOT_CONNECTED"))
				.filter(s -> validEnumNames.contains(s.toUpperCase(Locale.ROOT)))
				.map(s -> ENumericDataType.valueOf(s.toUpperCase(Locale.ROOT)))
				.collect(Collectors.toSet());
	}

	/**
	 * Maps a type to the succeeding int type, to avoid overflow. Rationale is that
	 * the product block accepts only one data type as input. If two types are
	 * present, i.e. int32, int8, Simulink has the option for inserting datatype
	 * conversion blocks and choose the larger type (i.e. int32) or it will increase
	 * the outputs of a block. We decided to increase the output of the block.
	 *
	 * @return the succeding type for integer types, or empty for floating points
	 *         and no int type. Note, Simulink does not provide an int128 wherefore
	 *         uint64 has no successor for unsigned int types.
	 */
	// If input range is > uint32, receives fixdt, error in checker.
	private static Optional<ENumericDataType> selectNextLargerIntTypeForProductBlock(
			ENumericDataType containingDataType) {

		// INT64 and UINT64 map to themselves because there is no 128-bit type; floating types and
		// boolean give empty.
		return switch (containingDataType) {
		case INT8 -> Optional.of(ENumericDataType.INT16);
		case UINT8 -> Optional.of(ENumericDataType.UINT16);
		case INT16 -> Optional.of(ENumericDataType.INT32);
		case UINT16 -> Optional.of(ENumericDataType.UINT32);
		case INT32, INT64 -> Optional.of(ENumericDataType.INT64);
		case UINT32, UINT64 -> Optional.of(ENumericDataType.UINT64);
		default -> Optional.empty();
		};
	}

	/**
	 * Calculates the output datatype of the product translation. If the containing
	 * data type contains floating point types, a double is returned.
	 *
	 * @param inputDataTypes
	 *            the data types of the inputs
	 * @return a matching output data type or "fixdt" (fixed decimal point), if the
	 *         calculated output type is larger than uint32 and the smallest type
	 *         is neither uint8 nor int32.
	 */
	public static String determineProductBlockOutputType(Set<String> inputDataTypes) {
		// don't know whether enums are allowed for inputs
		// enums are assigned correctly in ConnectionHandler
		Set<ENumericDataType> integerDataTypes = createEIntegerDataTypeSet(inputDataTypes);
		ENumericDataType containingDataType = getContainingDataType(integerDataTypes);

		// All int32 multiplied with at least another int32 result in a fixdt
		// output.
		if (integerDataTypes.size() > 1 && integerDataTypes.contains(containingDataType)
				&& EnumSet.of(ENumericDataType.INT32, ENumericDataType.UINT32).contains(containingDataType)
				&& EnumSet
						.of(ENumericDataType.INT8, ENumericDataType.UINT8,
								ENumericDataType.INT16, ENumericDataType.UINT16,
								ENumericDataType.INT32, ENumericDataType.UINT32)
						.containsAll(integerDataTypes)
		) {
			// Reached only with two or more inputs that are all 8-, 16- or 32-bit integers, where
			// a 32-bit input already contains all the others.
			return "fixdt";
		}

		// increase the containing data type only if it is one of the input types
		if (integerDataTypes.contains(containingDataType)) {
			// Widening happens only when one input already covers the rest. A containing type
			// wider than every input is kept unchanged, and floating types and boolean have no
			// successor.
			Optional<ENumericDataType> nextLargerType = selectNextLargerIntTypeForProductBlock(containingDataType);
			if (nextLargerType.isPresent()) {
				containingDataType = nextLargerType.get();
			}
		}

		// Smallest means smallest max value. An empty set gives DOUBLE.
		ENumericDataType smallestDataType = getSmallestDataType(integerDataTypes);
		// comparison between types possible, because only uint64 is largest
		if (containingDataType.max().compareTo(ENumericDataType.UINT32.max()) > 0) {
			// We only consider in32 and uint8 to be big enough.
			if (smallestDataType == ENumericDataType.UINT8 || smallestDataType == ENumericDataType.INT32) {
				// Above the uint32 range, the widened type is kept only when the smallest input is
				// uint8 or int32; otherwise "fixdt" is returned.
				return containingDataType.name().toLowerCase(Locale.ROOT);
			} else {
				return "fixdt";
			}
		}
		return containingDataType.name().toLowerCase(Locale.ROOT);
	}

	/**
	 * Calculates the output datatype of the sum translation. In Simulink it is
	 * tolerated that one summand is signed and another one is unsigned and the
	 * output is unsigned.
	 *
	 * @param inputDataTypes
	 *            the data types of the inputs
	 * @return a matching output data type or "fixdt" (fixed decimal point), if
	 *         there are problems with the datatypes
	 */
	public static String determineSumBlockOutputType(Set<String> inputDataTypes) {
		Set<ENumericDataType> integerDataTypes = createEIntegerDataTypeSet(inputDataTypes);
		// FIXME: Does not handle all casses ( see implementation of product block)
		if (rangesAreCompatible(integerDataTypes)) {
			// The original strings are passed here, so non-numeric names such as buses or
			// "Unknown" still take part in the selection.
			String outputDataType = selectDataTypeWithLargestRange(inputDataTypes);
			// Simulink uses uint8 as default for boolean... hard de-coded to have
			// good mapping
			if ("boolean".equals(outputDataType)) {
				return "uint8";
			} else {
				return outputDataType;
			}

		}

		return "fixdt";
	}

	/** Checks whether a datatype could be an AliasType. */
	private static boolean isPossibleAliasType(String dataType) {
		// Built-in names, "Inherit: " settings and buses are never looked up in the dictionaries.
		return !isBuiltInDataType(dataType) && !dataType.startsWith("Inherit: ") && !isBusDataType(dataType);
	}

	/**
	 * Returns an equivalent String representation of a possible
	 * {@link SimulinkAliasType}' datatype.
	 *
	 * @param dataType
	 *            the data type to resolve
	 * @param dictionaries
	 *            the data dictionaries to search in
	 * @return the base datatype of an AliasType, otherwise empty
	 */
	public static Optional<String> resolveAliasDataType(String dataType, List<SimulinkDataDictionary> dictionaries) {
		if (!isPossibleAliasType(dataType)) {
			return Optional.empty();
		}
		// Only SimulinkAliasType entries count. One level is resolved: if the base type is itself
		// an alias, its name is returned as is.
		Optional<SimulinkAliasType> alias = SimulinkUtils.findDataDictionaryEntry(dictionaries, dataType,
				SimulinkAliasType.class);
		if (alias.isPresent()) {
			return Optional.of(alias.get().getDataType());
		}
		return Optional.empty();
	}

	private SimulinkDataTypeUtils() {
		// Throwing also blocks instantiation through reflection.
		throw new UtilsInstantiationNotSupportedException();
	}

}
