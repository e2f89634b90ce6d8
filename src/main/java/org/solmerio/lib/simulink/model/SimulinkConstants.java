package org.solmerio.lib.simulink.model;

import java.util.List;

/** Names and values used in Simulink model files. */
public class SimulinkConstants {

	/** Names of block, line and port parameters. */
	public static class Parameter {

		/** The name of an element. */
		public static final String NAME = "Name";

		/** The type of a block. */
		public static final String BLOCK_TYPE = "BlockType";

		/** The id of a block within its model. */
		public static final String SID = "SID";

		/** The type of the library block a reference refers to. */
		public static final String SOURCE_TYPE = "SourceType";

		/** The library block a reference refers to. */
		public static final String SOURCE_BLOCK = "SourceBlock";

		/** The position of a block: [left, top, right, bottom]. */
		public static final String POSITION = "Position";

		/** The port number of an Inport or Outport block. */
		public static final String PORT = "Port";

		/** The points of a line. */
		public static final String POINTS = "Points";
	}

	/** Block types. */
	public static class BlockType {

		/** A subsystem (also Stateflow charts). */
		public static final String SUBSYSTEM = "SubSystem";

		/** A reference to a library block. */
		public static final String REFERENCE = "Reference";

		/** A reference to another model. */
		public static final String MODEL_REFERENCE = "ModelReference";

		/** An input port of a (sub)system. */
		public static final String INPORT = "Inport";

		/** An output port of a (sub)system. */
		public static final String OUTPORT = "Outport";
	}

	/** Data types. */
	public static class DataType {

		/** The names of the built-in data types. */
		public static final List<String> STANDARD_TYPES_NAMES = List.of("double", "single", "half", "int8", "uint8",
				"int16", "uint16", "int32", "uint32", "int64", "uint64", "boolean", "string");
	}
}
