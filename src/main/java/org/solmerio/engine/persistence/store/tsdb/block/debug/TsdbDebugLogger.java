package org.solmerio.engine.persistence.store.tsdb.block.debug;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.tsdb.block.util.ByteArraySlice;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

import com.google.common.util.concurrent.Uninterruptibles;

/**
 * Logger to trace the disk read and write operations of TSDB to a file for
 * debugging. This can later be read via the TsdbDebugLogParser utility to
 * analyze the flow.
 * 
 * Required setup:
 * 
 *  - Set the system property com.melnevo.tsdb.trace-debug-file to a (absolute) filename
 *    for the output file.
 */
public class TsdbDebugLogger {

	/* Address ids for "context" handling in the log. */

	/** Address to use if start tracing a context. */
	/* package */ static final long CONTEXT_ADD_ADDRESS = 1;
	/** Address to use if stop tracing a context. */
	/* package */ static final long CONTEXT_REMOVE_ADDRESS = 2;

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Name of the logged file. */
	private static final String LOG_FILE = System.getProperty("com.melnevo.tsdb.trace-debug-file");
	
	/** Whether this logger is enabled. */
	private static final boolean ENABLED = LOG_FILE != null;

	/** Whether to store the stack traces as well. */
	private static final boolean STORE_STACK_TRACES = Boolean.getBoolean("com.melnevo.tsdb.trace-debug-stack-traces");

	/** The events which have not yet been written. */
	private static final LinkedBlockingQueue<TsdbDebugEvent> PENDING_EVENTS = new LinkedBlockingQueue<>();

	static {
		// The properties are read once at class initialization, so setting them later has no
		// effect.
		if (ENABLED) {
			setupDebugLogger();
		}
	}

	/** Sets up the debug logger. */
	private static void setupDebugLogger() {
		try {
			new TsdbDebugLogWriterThread().start();
		} catch (FileNotFoundException e) {
			LOGGER.fatal("Failed to setup debug trace logging: " + e.getMessage(), e);
		}
	}

	/** Logs a block write. */
	public static void log(String message, long currentAddress) {
		// Each entry point checks ENABLED first, so disabled logging allocates and copies nothing.
		if (ENABLED) {
			logInternal(message, currentAddress, 0L, null);
		}
	}

	/** Logs a block read. */
	public static void log(String message, long currentAddress, ByteArraySlice data) {
		if (ENABLED) {
			logInternal(message, currentAddress, 0L, data);
		}
	}

	/** Logs something where both addresses are important. */
	public static void log(String message, long currentAddress, long newAddress) {
		if (ENABLED) {
			logInternal(message, currentAddress, newAddress, null);
		}
	}

	/** Logs something where a data block is contained. */
	public static void log(String message, long artificialAddress, long diskAddress, ByteArraySlice data) {
		if (ENABLED) {
			logInternal(message, artificialAddress, diskAddress, data);
		}
	}

	/** Logs multiple leaf block writes with the given message. */
	public static void logMultiple(String message, Collection<Long> addresses) {
		if (ENABLED) {
			for (long address : addresses) {
				logInternal(message, address, 0, null);
			}
		}
	}

	/** Starts a new context for the provided id and type. */
	public static void addContext(String type, int id) {
		if (ENABLED) {
			insertContext(type, id, CONTEXT_ADD_ADDRESS);
		}
	}

	/** Stops a context for the provided id and type. */
	public static void removeContext(String type, int id) {
		if (ENABLED) {
			insertContext(type, id, CONTEXT_REMOVE_ADDRESS);
		}
	}

	/** Inserts a context tracking event with the given address. */
	private static void insertContext(String type, int id, long addressToUse) {
		// Context events reuse the event record. The type goes into message, the id into
		// secondaryAddress, and the main address is 1 or 2, which the parser reserves for context.
		// A block logged at address 1 or 2 would be read as context.
		PENDING_EVENTS.offer(new TsdbDebugEvent(type, null, Thread.currentThread().getId(),
				System.nanoTime(), addressToUse, id, null));
	}

	/** Internal implementation of the logging. */
	private static void logInternal(String message, long address, long secondaryAddress, ByteArraySlice data) {
		byte[] storedData = null;
		if (data != null) {
			// Taken as an array at call time because the writer thread serializes the event later.
			storedData = data.toNewArray();
		}

		String stackTrace = null;
		if (STORE_STACK_TRACES) {
			// Capturing a stack trace on every call is costly, so it is behind a separate
			// property.
			stackTrace = StringUtils.obtainStackTrace(new RuntimeException("Trace"));
		}

		// offer on an unbounded LinkedBlockingQueue does not block, so callers never wait on disk
		// I/O.
		PENDING_EVENTS.offer(new TsdbDebugEvent(message, stackTrace, Thread.currentThread().getId(),
				System.nanoTime(), address, secondaryAddress, storedData));
	}

	/** Thread that writes the log messages. */
	private static class TsdbDebugLogWriterThread extends Thread {

		/** The stream to write into. */
		private final DataOutputStream outputStream;

		/** Whether the logger thread shall run. */
		private volatile boolean running = true;

		/** Constructor. */
		private TsdbDebugLogWriterThread() throws FileNotFoundException {
			// Daemon, so the writer does not keep the JVM alive on its own.
			setDaemon(true);
			outputStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(LOG_FILE)));
			// The shutdown hook clears the flag and waits while the loop drains the remaining events
			// and closes the stream, since the daemon thread dies once the hooks are done.
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				running = false;
				Uninterruptibles.joinUninterruptibly(this);
			}));
		}

		/** Main loop. */
		@Override
		public void run() {
			// Keeps running after shutdown is requested as long as events remain queued.
			while (running || !PENDING_EVENTS.isEmpty()) {
				try {
					// Waits at most 100 ms, so an empty queue cannot keep the loop from seeing the flag.
					TsdbDebugEvent event = PENDING_EVENTS.poll(100, TimeUnit.MILLISECONDS);
					if (event != null) {
						event.writeTo(outputStream);
					}
				} catch (InterruptedException e) {
					LOGGER.error("Interrupted while waiting for next event!", e);
				} catch (IOException e) {
					LOGGER.error("Error while writing to debug log file: " + e.getMessage(), e);
				}
			}

			// Closing flushes the buffered stream; without it the tail of the log is lost.
			FileSystemUtils.close(outputStream);
		}
	}
}
