package org.solmerio.lib.commons.filesystem;

import java.io.FilterInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * A file input stream that supports {@link #mark(int)} and {@link #reset()} (without a read limit) by moving
 * the position in the file.
 */
public class MarkableFileInputStream extends FilterInputStream {

	/** The channel of the file. */
	private final FileChannel channel;

	/** The marked position. */
	private long markedPosition = 0;

	/** Constructor. */
	public MarkableFileInputStream(FileInputStream input) {
		super(input);
		channel = input.getChannel();
	}

	@Override
	public boolean markSupported() {
		return true;
	}

	@Override
	public synchronized void mark(int readLimit) {
		try {
			markedPosition = channel.position();
		} catch (IOException e) {
			markedPosition = -1;
		}
	}

	@Override
	public synchronized void reset() throws IOException {
		if (markedPosition < 0) {
			throw new IOException("Could not mark the position in the file");
		}
		channel.position(markedPosition);
	}
}
