package org.solmerio.lib.commons.io;

import java.io.IOException;
import java.io.Writer;

/**
 * A writer that passes at most a given number of characters on to another writer and drops the rest.
 */
public class LimitedWriter extends Writer {

	/** The writer written to. */
	private final Writer delegate;

	/** The number of characters that may still be written. */
	private long remainingChars;

	/** Constructor. */
	public LimitedWriter(Writer delegate, long maxChars) {
		this.delegate = delegate;
		this.remainingChars = maxChars;
	}

	@Override
	public void write(char[] buffer, int offset, int length) throws IOException {
		int allowed = (int) Math.min(length, remainingChars);
		if (allowed > 0) {
			delegate.write(buffer, offset, allowed);
			remainingChars -= allowed;
		}
	}

	@Override
	public void flush() throws IOException {
		delegate.flush();
	}

	@Override
	public void close() throws IOException {
		delegate.close();
	}

	/** Returns the string of the wrapped writer, e.g. the text of a {@link java.io.StringWriter}. */
	@Override
	public String toString() {
		return delegate.toString();
	}
}
