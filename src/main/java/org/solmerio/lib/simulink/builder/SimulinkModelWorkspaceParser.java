package org.solmerio.lib.simulink.builder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.builder.file.ISimulinkFileContentProvider;
import org.jspecify.annotations.NonNull;

import us.hebi.matlab.mat.format.Mat5;
import us.hebi.matlab.mat.format.Mat5File;
import us.hebi.matlab.mat.format.Mat5Reader;
import us.hebi.matlab.mat.types.AbstractStruct;
import us.hebi.matlab.mat.types.Array;
import us.hebi.matlab.mat.types.Cell;
import us.hebi.matlab.mat.types.MatFile;
import us.hebi.matlab.mat.types.Matrix;
import us.hebi.matlab.mat.types.ObjectStruct;
import us.hebi.matlab.mat.types.Opaque;
import us.hebi.matlab.mat.types.Source;
import us.hebi.matlab.mat.types.Sources;

/**
 * Parser for the Model Workspace contained in a Simulink Model.
 * <p>
 * The Model Workspace is a
 * {@linkplain SimulinkModel#getDataDictionary() Data Dictionary} unique to the
 * model and only accessible from the model.
 */
public class SimulinkModelWorkspaceParser {
	/** The logger instance. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Path of the Model Workspace file inside Simulink archives */
	private static final String MODEL_WORKSPACE_MXARRAY_FILENAME = "simulink/modelWorkspace.mxarray";

	/**
	 * Parses a {@link SimulinkModel#getDataDictionary()}. The content provider
	 * is used to retrieve the bytes and their unpacked content from the Simulink
	 * file which is uniformly represented by the uniform path.
	 */
	public static SimulinkModelWorkspace parseModelWorkspace(ISimulinkFileContentProvider contentProvider,
			String uniformPath) {
		// A model without this archive member has no Model Workspace; this is not treated as an
		// error.
		Optional<byte[]> content = contentProvider.getNamedBinaryContent(MODEL_WORKSPACE_MXARRAY_FILENAME);
		if (content.isEmpty()) {
			return SimulinkModelWorkspace.EMPTY_MODEL_WORKSPACE;
		}

		Mat5File parsedModelWorkspace;
		try (Source source = Sources.wrap(content.get())) {
			Mat5Reader reader = Mat5.newReader(source);

			// mxarray files do not have a descriptive header, but oddly store the variable
			// name in this field. Setting the reduced header option will read the file
			// regardless of the content in that field.
			parsedModelWorkspace = reader.setReducedHeader(true).readMat();
		} catch (IOException e) {
			// A file that cannot be read is logged and treated as an empty workspace, so model
			// loading continues.
			LOGGER.warn("Could not parse Model Workspace from " + uniformPath, e);
			return SimulinkModelWorkspace.EMPTY_MODEL_WORKSPACE;
		}

		return parseMatFile(parsedModelWorkspace);
	}

	/**
	 * Extracts {@link ISimulinkDataDictionaryEntry}s from a {@link Mat5File} and
	 * wraps them in a {@link SimulinkModelWorkspace}.
	 */
	private static @NonNull SimulinkModelWorkspace parseMatFile(Mat5File parsedModelWorkspace) {
		Set<ISimulinkDataDictionaryEntry> entries = new HashSet<>();

		for (MatFile.Entry entry : parsedModelWorkspace.getEntries()) {
			// all model workspace entries must be containing a single struct. It contains
			// the actual model workspace entries.
			AbstractStruct entryStruct = (AbstractStruct) entry.getValue();

			// Each struct field name becomes the entry name; fields without a supported type yield
			// no entry and are dropped.
			for (String fieldName : entryStruct.getFieldNames()) {
				Array field = entryStruct.get(fieldName);

				Optional<? extends ISimulinkDataDictionaryEntry> extractedEntry = extractEntryFromField(field, fieldName);
				extractedEntry.ifPresent(entries::add);
			}
		}

		// The shared empty instance is returned instead of a new, empty workspace.
		if (entries.isEmpty()) {
			return SimulinkModelWorkspace.EMPTY_MODEL_WORKSPACE;
		}
		return new SimulinkModelWorkspace(entries);
	}

	/**
	 * Extracts an {@link ISimulinkDataDictionaryEntry} from a {@link Mat5File}
	 * field. The model workspace struct has the entries as classes as fields. Each
	 * field represents a single variable from the model workspace (e.g.
	 * {@link SimulinkNumericType}).
	 */
	private static Optional<? extends ISimulinkDataDictionaryEntry> extractEntryFromField(Array field,
			String fieldName) {
		// The model workspace contains opaque elements, which we do not support.
		if (field instanceof ObjectStruct objectField) {
			// The lookup key joins package and class, e.g. package "Simulink" and class
			// "Parameter" give "Simulink.Parameter".
			String classname = objectField.getPackageName() + "." + objectField.getClassName();
			switch (classname) {
			case "Simulink.NumericType":
				// Single quotes are stripped from the field's string form before storing the data
				// type.
				String dataType = StringUtils.removeSingleQuotes(objectField.get("DataTypeMode").toString());
				return Optional.of(new SimulinkNumericType(fieldName, dataType));
			case "Simulink.Breakpoint":
				return Optional.of(new SimulinkBreakpoint(fieldName));
			case "Simulink.LookupTable":
				String tableDatatype = StringUtils
						.removeSingleQuotes(((ObjectStruct) objectField.get("Table")).get("DataType").toString());
				return Optional.of(new SimulinkLookupTable(fieldName, tableDatatype));
			case "Simulink.Signal":
			case "SimulinkDemos.Signal":
			case "mpt.Signal":
				String signalDataType = StringUtils.removeSingleQuotes(objectField.get("DataType").toString());
				return Optional.of(new SimulinkSignal(fieldName, signalDataType));
			case "Simulink.Parameter":
			case "Simulink.DualScaledParameter":
			case "SimulinkDemos.Parameter":
			case "mpt.Parameter":
				String parameterDataType = StringUtils.removeSingleQuotes(objectField.get("DataType").toString());
				String value = extractValueFromSimulinkParameterObject(objectField);
				Pair<Integer, Integer> dimensions = extractDimensionsFromSimulinkParameterObject(objectField);
				// No storage class is read from the file, so it is always null for parameters
				// parsed here.
				return Optional.of(new SimulinkParameter(fieldName, parameterDataType, value, null, dimensions));
			default:
				// TODO: support further ObjectStructs
			}

		} else if (field instanceof Opaque) {
			// We do not support Opaque elements, so we return empty Optional
			return Optional.empty();

		} else if (field instanceof Cell) {
			// Cells are flattened into one brace-delimited value string.
			return Optional.of(extractMatlabVariableForCell((Cell) field, fieldName));

		} else {
			// Generic handling for all other Matlab/Simulink formats was exhausted above.
			// Hence, return a generic MatlabVariable entry.
			String type = field.getType().name();
			// The value is the library's string form of the array, and the type is the name of its
			// MAT type.
			String value = field.toString();
			// Use dimensions stored in the object of BuiltIn type
			int[] dimensions = field.getDimensions();
			return Optional.of(new MatlabVariable(fieldName, type, dimensions, value));
		}

		// Reached only for object structs whose class is not listed above; such fields produce no
		// entry.
		return Optional.empty();

	}

	/**
	 * Extracts a {@link MatlabVariable} for an array field with type cell.
	 */
	private static @NonNull MatlabVariable extractMatlabVariableForCell(Cell cell, String fieldName) {
		List<String> valueParts = new ArrayList<>();

		// Elements are visited by linear index from 0 to getNumElements() - 1.
		for (int i = 0; i < cell.getNumElements(); i++) {
			Array element = cell.get(i);
			if (element instanceof Matrix) {
				Matrix matrix = (Matrix) element;
				String convertedMatrix = convertToStringMatrixRepresentation(matrix);
				// hotfix which treats one digit matrices as strings instead of actual matrices
				if (is1x1Matrix(matrix)) {
					// Drops the brackets of a single value, so a cell holding 2.0 and [3.0 4.0]
					// renders as "{2.0, [3.0 4.0]}".
					convertedMatrix = StringUtils.stripSuffix(StringUtils.stripPrefix(convertedMatrix, "["), "]");
				}
				valueParts.add(convertedMatrix);
			} else {
				String entry = element.toString();
				valueParts.add(entry);
			}
		}
		// builds values like this: `{2.0, 3.0}`
		String value = "{" + StringUtils.concat(valueParts, ", ") + "}";
		String type = cell.getType().name();
		int[] dimensions = cell.getDimensions();

		return new MatlabVariable(fieldName, type, dimensions, value);
	}

	/** Returns true if the given matrix is a 1x1 sized matrix. */
	private static boolean is1x1Matrix(Matrix matrix) {
		// Only exactly two-dimensional arrays qualify; a 1x1x1 array is not treated as 1x1.
		return matrix.getNumDimensions() == 2 && matrix.getDimensions()[0] == 1 && matrix.getDimensions()[1] == 1;
	}

	/**
	 * Extracts a value from a {@linkplain SimulinkParameter} structure. The
	 * resulting string is
	 * <ol>
	 * <li>the direct string representation when the value is e.g. Int8, Int16,
	 * Int32</li>
	 * <li>a string representation of the matrix in case the value is a
	 * {@link Matrix} which has factors unequal to 1 (e.g. [1 1;2 2;3 3])</li>
	 * <li>the direct string representation when the value is a {@link Matrix} which
	 * has lengths equal to 1 (e.g. 5)</li>
	 * </ol>
	 */
	private static String extractValueFromSimulinkParameterObject(ObjectStruct objectField) {
		Array valueField = objectField.get("Value");

		// Any two-dimensional value with a dimension above 1 is rendered as a matrix; 1x1 values
		// and values with more dimensions use toString.
		if (valueField.getNumDimensions() == 2
				&& (valueField.getDimensions()[0] > 1 || valueField.getDimensions()[1] > 1)) {
			return convertToStringMatrixRepresentation(objectField.getMatrix("Value"));
		}
		return valueField.toString();
	}

	/**
	 * Extracts a dimensions from a {@linkplain SimulinkParameter} structure. The
	 * resulting Pair is
	 * <ol>
	 * <li>{@code null} in case the object does not have dimensions</li>
	 * <li>the Pair containing the lengths of the two dimensions in case the object
	 * has two dimensions</li>
	 * </ol>
	 */
	public static Pair<Integer, Integer> extractDimensionsFromSimulinkParameterObject(ObjectStruct objectField) {
		// Dimensions come from the parameter's value; anything other than two dimensions
		// yields null.
		Array valueField = objectField.get("Value");
		int[] dimensions = valueField.getDimensions();
		if (valueField.getNumDimensions() == 2) {
			return Pair.createPair(dimensions[0], dimensions[1]);
		}
		return null;
	}

	/**
	 * Converts a {@link Matrix} to its string representation.
	 */
	private static String convertToStringMatrixRepresentation(Matrix value) {
		int numRows = value.getNumRows();
		int numCols = value.getNumCols();

		// Empty matrices render as "[ ]", with a space between the brackets.
		if ((numRows == 0 && numCols == 0) || value.getNumElements() == 0) {
			return "[ ]";
		}

		// If the element count does not match rows times columns, the full matrix is not rendered.
		if (value.getNumElements() != (numRows * numCols)) {
			// The element count does not match the dimensions, so only the first
			// element is used
			return String.valueOf(value.getDouble(0, 0));
		}

		// Elements are written row by row, with spaces between columns and semicolons between
		// rows, e.g. 2x2 doubles 1,2,3,4 give "[1.0 2.0;3.0 4.0]".
		StringBuilder result = new StringBuilder();
		result.append("[");

		for (int row = 0; row < numRows; row++) {
			for (int col = 0; col < numCols; col++) {

				result.append(readMatrixElement(row, col, value));

				if (col != numCols - 1) {
					// This is not the last col and therefore we need a
					// separator to separate the elements in the row
					result.append(" ");
				}
			}

			if (row != numRows - 1) {
				// This is not the last row and therefore needs a separator
				// to separate the rows of the matrix to remain a valid matrix
				result.append(";");
			}
		}
		result.append("]");

		return result.toString();
	}

	/**
	 * Extracts the value of the specified matrix element. Note that the data may be
	 * interpreted differently, depending on the data type.
	 */
	private static String readMatrixElement(int row, int col, Matrix matrix) {
		// Integer types print without a decimal point and floating types use Java's double
		// formatting. Non-numeric types give empty text, leaving only the separators.
		switch (matrix.getType()) {
		case Int8:
		case Int16:
		case Int32:
		case Int64:
		case UInt8:
		case UInt16:
		case UInt32:
		case UInt64:
			return String.valueOf(matrix.getLong(row, col));
		case Double:
		case Single:
			return String.valueOf(matrix.getDouble(row, col));
		case Object:
		case Sparse:
		case Opaque:
		case Function:
		case Character:
		case Structure:
		case Cell:
			return "";
		default:
			// Unknown types are only logged; they render as empty text and do not fail the
			// conversion.
			LOGGER.info("unknown type in model workspace matrix: " + matrix.getType());
			return "";
		}
	}
}
