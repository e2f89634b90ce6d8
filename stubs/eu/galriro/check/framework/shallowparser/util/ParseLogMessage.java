// Stand-in for the check framework's parse log message (the maker's language engine is not served).
package eu.galriro.check.framework.shallowparser.util;

import org.apache.logging.log4j.message.Message;

/** A log message about a problem while scanning or parsing a file, logged with the parse log marker. */
public class ParseLogMessage implements Message {

	private static final long serialVersionUID = 1L;

	private final String parseLogOriginStep;

	private final String message;

	private final String uniformPath;

	private final int lineNumber;

	/** Constructor. */
	public ParseLogMessage(String parseLogOriginStep, String message, String uniformPath, int lineNumber) {
		this.parseLogOriginStep = parseLogOriginStep;
		this.message = message;
		this.uniformPath = uniformPath;
		this.lineNumber = lineNumber;
	}

	/** Returns the name of the step (e.g. scanner or parser) that found the problem. */
	public String getParseLogOriginStep() {
		return parseLogOriginStep;
	}

	/** Returns the uniform path of the file. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the line of the problem. */
	public int getLineNumber() {
		return lineNumber;
	}

	@Override
	public String getFormattedMessage() {
		return message;
	}

	@Override
	public String getFormat() {
		return message;
	}

	@Override
	public Object[] getParameters() {
		return new Object[] { parseLogOriginStep, uniformPath, lineNumber };
	}

	@Override
	public Throwable getThrowable() {
		return null;
	}
}
