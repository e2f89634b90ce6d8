package org.solmerio.engine.dotnet;

import static org.solmerio.lib.commons.string.StringUtils.LINE_SEPARATOR;

import java.io.IOException;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.io.ProcessUtils.ExecutionResult;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Provides utility method to execute external processes. Extends this class to
 * represent the execution of some external process.
 */
public abstract class ProcessExecutorBase {

	/** Logger used for reporting. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Call the actual process. */
	protected void execute() throws IOException, SolmeRioException {
		List<String> command = getCommand();
		executeCommand(command);
	}

	/**
	 * This method throws a {@link SolmeRioException} if the process indicates an
	 * error via its exit value. It behaves similar to
	 * {@link #executeCommand(List, UnaryOperator, Predicate)} using an identity
	 * transformer and using only the exit value in order to decide whether an
	 * error occurred.
	 */
	public static void executeCommand(List<String> command) throws IOException, SolmeRioException {
		// Only a non-zero exit code counts as failure here; output on stderr alone never fails the
		// call.
		executeCommand(command, UnaryOperator.identity(), result -> result.getReturnCode() != 0);
	}

	/**
	 * Executes the given command.
	 * 
	 * Consumes the error and output streams of the child process. Logs the
	 * command to the INFO and the error output to the ERROR log level. The given
	 * processBuilderConfigurator is applied to the process builder before the
	 * command is executed and may be used, e.g., to add environment variables.
	 * The errorDecider predicate decides whether an error is present after the
	 * command has been executed.
	 * 
	 * @throws IOException
	 *             if the command cannot be executed
	 * @throws SolmeRioException
	 *             if the command returns unsuccessful
	 */
	public static void executeCommand(List<String> command, UnaryOperator<ProcessBuilder> processBuilderConfigurator,
			Predicate<ExecutionResult> errorDecider) throws IOException, SolmeRioException {

		// The command is joined once and reused for the log and any failure message.
		String commandToLog = StringUtils.concat(command);
		LOGGER.info("Command: " + commandToLog);

		// The builder returned by the configurator is the one executed, so a configurator may
		// replace the builder, not just modify it, and must not return null.
		ProcessBuilder builder = processBuilderConfigurator.apply(new ProcessBuilder(command));
		ExecutionResult result = ProcessUtils.execute(builder);
		String stdOut = result.getStdout();
		String stdErr = result.getStderr();

		// Stderr is logged at ERROR level whenever it is non-empty, even if errorDecider then
		// reports success, so a process that only writes warnings there still produces error log
		// entries.
		if (!StringUtils.isEmpty(stdErr)) {
			LOGGER.error("The following command logged errors during execution: " + commandToLog);
			LOGGER.error(stdErr);
		}

		if (errorDecider.test(result)) {
			// The exit code is reported even when errorDecider failed the run on other grounds, so
			// the message may show exit value 0.
			throwProcessFailure(commandToLog, stdOut, stdErr, result.getReturnCode());
		}
	}

	/** Throws a {@link SolmeRioException} with the result of the failed process. */
	private static void throwProcessFailure(String commandToLog, String stdOut, String stdErr, int exitValue)
			throws SolmeRioException {
		StringBuilder message = new StringBuilder();
		message.append("Executing " + commandToLog);
		message.append(LINE_SEPARATOR);
		message.append("Process failed with exit value " + exitValue);
		message.append(LINE_SEPARATOR);
		message.append("Standard Error:");
		message.append(LINE_SEPARATOR);
		message.append(stdErr);
		message.append(LINE_SEPARATOR);
		message.append("Standard Out:");
		message.append(LINE_SEPARATOR);
		message.append(stdOut);
		throw new SolmeRioException(message.toString());
	}

	/** Returns the command to be executed. */
	protected abstract List<String> getCommand();
}
