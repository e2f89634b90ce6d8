package org.solmerio.lib.commons.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/**
 * Runs external processes.
 */
public final class ProcessUtils {

	private ProcessUtils() {
		// static helpers only
	}

	/**
	 * Starts the process, reads its standard output and error (in the platform's charset) and waits for it to end.
	 * An interrupt while waiting kills the process and is reported as {@link IOException}.
	 */
	public static ExecutionResult execute(ProcessBuilder builder) throws IOException {
		Process process = builder.start();
		process.getOutputStream().close();
		CompletableFuture<String> stderr = CompletableFuture.supplyAsync(() -> read(process.getErrorStream()));
		try {
			String stdout = read(process.getInputStream());
			int returnCode = process.waitFor();
			return new ExecutionResult(stdout, stderr.join(), returnCode);
		} catch (InterruptedException e) {
			process.destroyForcibly();
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted while waiting for the process", e);
		} catch (UncheckedIOException e) {
			throw e.getCause();
		} catch (CompletionException e) {
			if (e.getCause() instanceof UncheckedIOException uncheckedException) {
				throw uncheckedException.getCause();
			}
			throw e;
		}
	}

	private static String read(InputStream input) {
		try (input) {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			input.transferTo(output);
			return output.toString(Charset.defaultCharset());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The outputs and the return code of a finished process. */
	public static class ExecutionResult {

		/** The standard output. */
		private final String stdout;

		/** The standard error. */
		private final String stderr;

		/** The return code. */
		private final int returnCode;

		/** Constructor. */
		public ExecutionResult(String stdout, String stderr, int returnCode) {
			this.stdout = stdout;
			this.stderr = stderr;
			this.returnCode = returnCode;
		}

		/** Returns the standard output. */
		public String getStdout() {
			return stdout;
		}

		/** Returns the standard error. */
		public String getStderr() {
			return stderr;
		}

		/** Returns the return code. */
		public int getReturnCode() {
			return returnCode;
		}
	}
}
