package com.melnevo.index.simulink.tracing;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.solmerio.lib.commons.test.IndexValueClass;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The test coverage of the elements of a Simulink model, derived from the line coverage of the code generated from
 * it: each element is linked to the lines of generated code that trace back to it.
 */
@IndexValueClass
public class DerivedTestCoverageInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The time of the coverage the info was derived from. */
	@JsonProperty("timestamp")
	private long timestamp;

	/** The elements with their generated code. */
	@JsonProperty("elements")
	private final List<ElementCoverage> elements;

	/** Constructor. */
	@JsonCreator
	public DerivedTestCoverageInfo(@JsonProperty("timestamp") long timestamp,
			@JsonProperty("elements") List<ElementCoverage> elements) {
		this.timestamp = timestamp;
		this.elements = new ArrayList<>(elements);
	}

	/** @see #timestamp */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/** @see #timestamp */
	public long getTimestamp() {
		return timestamp;
	}

	/** Returns the uniform paths of the generated code of all elements (with repetitions). */
	public Stream<String> getSourceUniformPathAsStream() {
		return elements.stream().map(ElementCoverage::getSourceUniformPath);
	}

	/** The coverage of one model element: the lines of generated code tracing back to it and those covered. */
	public static class ElementCoverage implements Serializable {

		private static final long serialVersionUID = 1L;

		/** The qualified name of the element. */
		@JsonProperty("elementId")
		private final String elementId;

		/** The uniform path of the generated code. */
		@JsonProperty("sourceUniformPath")
		private final String sourceUniformPath;

		/** The lines of generated code tracing back to the element. */
		@JsonProperty("lines")
		private final List<Integer> lines;

		/** The covered ones among the lines. */
		@JsonProperty("coveredLines")
		private final List<Integer> coveredLines;

		/** Constructor. */
		@JsonCreator
		public ElementCoverage(@JsonProperty("elementId") String elementId,
				@JsonProperty("sourceUniformPath") String sourceUniformPath,
				@JsonProperty("lines") List<Integer> lines, @JsonProperty("coveredLines") List<Integer> coveredLines) {
			this.elementId = elementId;
			this.sourceUniformPath = sourceUniformPath;
			this.lines = new ArrayList<>(lines);
			this.coveredLines = new ArrayList<>(coveredLines);
		}

		/** @see #sourceUniformPath */
		public String getSourceUniformPath() {
			return sourceUniformPath;
		}
	}
}
