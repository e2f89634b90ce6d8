package org.solmerio.lib.commons.options;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Supplier;

import org.solmerio.lib.commons.reflect.ReflectionUtils;
import org.solmerio.lib.commons.reflect.TypeConversionException;

/**
 * Base class for command line programs. The arguments are handed to the public methods annotated with
 * {@link Option} (as "-x value", "--name value" or "--name=value"), then {@link #run()} is called. Wrong
 * arguments print the message and the usage and exit the JVM with status 1.
 *
 * @param <E>
 *            the exception {@link #run()} may throw
 */
public abstract class CommandLineBase<E extends Exception> {

	/** Runs the program after all options were set. */
	protected abstract void run() throws E;

	/** Creates the program, sets its options from the arguments and runs it. */
	protected static <E extends Exception> void execute(Supplier<? extends CommandLineBase<E>> factory,
			String[] args) throws E {
		CommandLineBase<E> program = factory.get();
		program.parseArguments(args);
		program.run();
	}

	/** Exits with the message if the condition holds. */
	protected void exitIfTrue(boolean condition, String message) {
		if (condition) {
			exitWithUsage(message);
		}
	}

	/** Exits with the message unless the condition holds. */
	protected void exitIfFalse(boolean condition, String message) {
		exitIfTrue(!condition, message);
	}

	/** Hands each argument to its option method. */
	private void parseArguments(String[] args) {
		for (int i = 0; i < args.length; i++) {
			String argument = args[i];
			String value = null;
			Method method;
			if (argument.startsWith("--")) {
				String name = argument.substring(2);
				int equalsIndex = name.indexOf('=');
				if (equalsIndex >= 0) {
					value = name.substring(equalsIndex + 1);
					name = name.substring(0, equalsIndex);
				}
				method = findOption(name, (char) 0);
			} else if (argument.length() == 2 && argument.charAt(0) == '-') {
				method = findOption(null, argument.charAt(1));
			} else {
				exitWithUsage("Unexpected argument: " + argument);
				return;
			}
			if (method == null) {
				exitWithUsage("Unknown option: " + argument);
				return;
			}
			if (method.getParameterCount() == 0) {
				exitIfTrue(value != null, "Option " + argument + " takes no value");
				invoke(method);
				continue;
			}
			if (value == null) {
				exitIfTrue(i + 1 >= args.length, "Missing value for option " + argument);
				value = args[++i];
			}
			try {
				invoke(method, ReflectionUtils.convertString(value, method.getParameterTypes()[0]));
			} catch (TypeConversionException e) {
				exitWithUsage("Invalid value for option " + argument + ": " + e.getMessage());
			}
		}
	}

	/** Returns the option method with the long or short name or null. */
	private Method findOption(String longName, char shortName) {
		for (Method method : getOptionMethods()) {
			Option option = method.getAnnotation(Option.class);
			if (longName != null ? option.longName().equals(longName) : option.shortName() == shortName) {
				return method;
			}
		}
		return null;
	}

	/** Returns the public methods annotated with {@link Option}, ordered by their long names. */
	private List<Method> getOptionMethods() {
		List<Method> result = new ArrayList<>();
		for (Method method : getClass().getMethods()) {
			if (method.isAnnotationPresent(Option.class) && method.getParameterCount() <= 1) {
				result.add(method);
			}
		}
		result.sort(Comparator.comparing(method -> method.getAnnotation(Option.class).longName()));
		return result;
	}

	private void invoke(Method method, Object... arguments) {
		try {
			method.invoke(this, arguments);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("Option method must be public: " + method, e);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof RuntimeException runtimeException) {
				throw runtimeException;
			}
			if (e.getCause() instanceof Error error) {
				throw error;
			}
			throw new IllegalStateException(e.getCause());
		}
	}

	/** Prints the message and the usage to standard error and exits with status 1. */
	private void exitWithUsage(String message) {
		System.err.println(message);
		System.err.println();
		System.err.println("Options:");
		for (Method method : getOptionMethods()) {
			Option option = method.getAnnotation(Option.class);
			StringBuilder line = new StringBuilder("  ");
			if (option.shortName() != 0) {
				line.append('-').append(option.shortName()).append(' ');
			}
			if (!option.longName().isEmpty()) {
				line.append("--").append(option.longName()).append(' ');
			}
			if (method.getParameterCount() == 1) {
				line.append('<').append(method.getParameterTypes()[0].getSimpleName()).append("> ");
			}
			System.err.println(line.append("  ").append(option.description()));
		}
		System.exit(1);
	}
}
