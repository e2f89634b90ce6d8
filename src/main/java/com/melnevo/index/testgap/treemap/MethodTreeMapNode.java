package com.melnevo.index.testgap.treemap;

import java.awt.Color;

import com.fasterxml.jackson.annotation.JsonProperty;

/** A tree map node of a method: its region in the file and its name. */
public class MethodTreeMapNode extends TreeMapNode {

	/** The name of the method. */
	@JsonProperty("methodName")
	private final String methodName;

	/** The start offset of the method. */
	@JsonProperty("start")
	private final int start;

	/** The end offset of the method. */
	@JsonProperty("end")
	private final int end;

	/** Constructor; the area is the length of the method. */
	public MethodTreeMapNode(String uniformPath, String methodName, int start, int end, int length, String tooltip,
			Color color) {
		super(uniformPath, length, tooltip, color);
		this.methodName = methodName;
		this.start = start;
		this.end = end;
	}
}
