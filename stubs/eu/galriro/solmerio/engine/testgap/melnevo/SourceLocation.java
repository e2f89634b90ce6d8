// Stand-in for the test gap analysis' source location (the maker's engine part is not served).
package eu.galriro.solmerio.engine.testgap.melnevo;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

/** A line range in a file, e.g. the location of a method that a profiler reports. */
public class SourceLocation implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty("uniformPath")
	private final String uniformPath;

	@JsonProperty("region")
	private final LineRegion region;

	/** Constructor; the lines are 1-based and inclusive. */
	public SourceLocation(String uniformPath, int startLine, int endLine) {
		this(uniformPath, new LineRegion(startLine, endLine));
	}

	@JsonCreator
	private SourceLocation(@JsonProperty("uniformPath") String uniformPath,
			@JsonProperty("region") LineRegion region) {
		this.uniformPath = uniformPath;
		this.region = region;
	}

	/** Returns the uniform path of the file. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the lines. */
	public LineRegion getRegion() {
		return region;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof SourceLocation location && Objects.equals(uniformPath, location.uniformPath)
				&& region.equals(location.region);
	}

	@Override
	public int hashCode() {
		return Objects.hash(uniformPath, region);
	}

	@Override
	public String toString() {
		return uniformPath + ":" + region.getStart() + "-" + region.getEnd();
	}

	/** A range of lines, both ends inclusive. */
	public static class LineRegion implements Serializable {

		private static final long serialVersionUID = 1L;

		@JsonProperty("start")
		private final int start;

		@JsonProperty("end")
		private final int end;

		/** Constructor. */
		@JsonCreator
		public LineRegion(@JsonProperty("start") int start, @JsonProperty("end") int end) {
			this.start = start;
			this.end = end;
		}

		/** Returns the first line. */
		public int getStart() {
			return start;
		}

		/** Returns the last line. */
		public int getEnd() {
			return end;
		}

		@Override
		public boolean equals(Object other) {
			return other instanceof LineRegion region && start == region.start && end == region.end;
		}

		@Override
		public int hashCode() {
			return Objects.hash(start, end);
		}
	}
}
