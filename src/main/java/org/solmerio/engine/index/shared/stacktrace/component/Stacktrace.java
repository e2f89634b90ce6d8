package org.solmerio.engine.index.shared.stacktrace.component;

import java.io.Serializable;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A parsed stacktrace: its lines in order, each frame with the uniform path of the file it names and its line number
 * where these are known.
 */
public class Stacktrace implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** The lines of the stacktrace. */
	@JsonProperty("lines")
	private final List<Line> lines;

	/** Constructor. */
	@JsonCreator
	public Stacktrace(@JsonProperty("lines") List<Line> lines) {
		this.lines = lines;
	}

	/** @see #lines */
	public List<Line> getLines() {
		return lines;
	}

	/**
	 * One line of a stacktrace.
	 *
	 * @param text
	 *            the text of the line
	 * @param uniformPath
	 *            the uniform path of the file the frame names, <code>null</code> for no frame or an unknown file
	 * @param lineNumber
	 *            the line number in that file, <code>null</code> if unknown
	 */
	public record Line(@JsonProperty("text") String text, @JsonProperty("uniformPath") @Nullable String uniformPath,
			@JsonProperty("lineNumber") @Nullable Integer lineNumber) implements Serializable {
	}
}
