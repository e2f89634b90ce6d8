/*
 * Gives Log4j 2 one configuration for every request, whatever source, name or location Log4j
 * passes in. createConfiguration tries three sources in order: YAML text from the TS_LOGGING_CONF
 * environment variable, then a log4j2.yaml found by MelnevoInstallationUtils and parsed by a
 * factory chosen from its file extension, then a built console configuration logging INFO and
 * above to standard output. If the YAML text or the file cannot be read, the error is logged and
 * the process exits with status -1. The configurationSupportsCustomLogs methods inspect the active
 * configuration and return true only when every reference to an appender without a threshold
 * filter names its own level.
 */
package org.solmerio.engine.core.logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.config.AbstractConfiguration;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.ConfigurationFactory;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.Order;
import org.apache.logging.log4j.core.config.builder.api.AppenderComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;
import org.apache.logging.log4j.core.config.json.JsonConfigurationFactory;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.yaml.YamlConfiguration;
import org.apache.logging.log4j.core.config.yaml.YamlConfigurationFactory;
import org.apache.logging.log4j.core.filter.CompositeFilter;
import org.solmerio.engine.core.configuration.MelnevoInstallationUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * A custom Log4j 2 logging configuration factory. The configuration is taken from
 * the environment variable <i>TS_LOGGING_CONF</i> containing a YAML string, or
 * from a <i>log4j2.yaml</i> config file located in the installation. If neither
 * is present, a default console log is used.
 */
@Plugin(name = "MelnevoLoggingConfigurationFactory", category = "ConfigurationFactory")
@Order(10)
public class MelnevoLoggingConfigurationFactory extends ConfigurationFactory {

	private static final String LOG4J_2_CONFIG_FILE = "log4j2.yaml";
	public static final String TS_LOGGING_ENV_VARIABLE_NAME = "TS_LOGGING_CONF";

	@Override
	public String[] getSupportedTypes() {
		// The wildcard declares support for any configuration file type, so no file extension
		// excludes this factory.
		return new String[]{"*"};
	}

	// All configuration requests are answered with the configuration created by this factory

	@Override
	public Configuration getConfiguration(LoggerContext loggerContext, ConfigurationSource source) {
		return createConfiguration(loggerContext);
	}

	@Override
	public Configuration getConfiguration(LoggerContext loggerContext, String name, URI configLocation,
			ClassLoader loader) {
		return createConfiguration(loggerContext);
	}

	@Override
	public Configuration getConfiguration(LoggerContext loggerContext, String name, URI configLocation) {
		return createConfiguration(loggerContext);
	}

	/**
	 * Builds a new configuration for the context from LoggerContext.getContext(false) without
	 * installing it in that context.
	 */
	static AbstractConfiguration getConfiguration() {
		return createConfiguration(LoggerContext.getContext(false));
	}

	/**
	 * Checks whether the current logging config supports custom logs.
	 */
	public static boolean configurationSupportsCustomLogs() {
		Configuration configuration = LoggerContext.getContext(false).getConfiguration();
		return configurationSupportsCustomLogs(configuration);
	}

	/**
	 * Checks if a log output level is explicitly configured and available and for every
	 * appender that is not already limited by a threshold filter
	 */
	@VisibleForTesting
	static boolean configurationSupportsCustomLogs(Configuration configuration) {
		return isLevelConfiguredForEveryAppenderOrAppenderRef(configuration);
	}

	private static boolean isLevelConfiguredForEveryAppenderOrAppenderRef(Configuration configuration) {
		Set<String> appendersWithoutThresholdFilter = getAppenderWithoutThresholdFilter(configuration);

		// A logger's appender ref is kept only if its target appender has no threshold filter, and
		// every kept ref must name a level. Refs to filtered appenders, or to names missing from
		// the appender map, are skipped, and with no kept refs allMatch yields true. Example:
		// appender "file" has no filter and the root ref to "file" has no level, giving false;
		// giving "file" a ThresholdFilter drops that ref and gives true.
		return configuration.getLoggers().values().stream().map(LoggerConfig::getAppenderRefs).flatMap(Collection::stream)
				.filter(ref -> appendersWithoutThresholdFilter.contains(ref.getRef())).allMatch(ref -> ref.getLevel() != null);
	}

	private static Set<String> getAppenderWithoutThresholdFilter(Configuration configuration) {
		return configuration.getAppenders().values().stream().filter(
				appender -> !hasThresholdFilter(appender)
		).map(Appender::getName).collect(Collectors.toSet());
	}

	private static boolean hasThresholdFilter(Appender appender) {
		// Only AbstractAppender exposes its filter here, so any other Appender implementation
		// counts as unfiltered and its refs need a level.
		if (appender instanceof AbstractAppender actualAppender) {
			Filter filter = actualAppender.getFilter();
			return containsThresholdFilter(filter);
		}
		return false;
	}

	private static boolean containsThresholdFilter(@Nullable Filter filter) {
		if (filter == null) {
			return false;
		}

		// Threshold filters are detected by their class name
		String filterClassName = filter.getClass().getName();
		// Any class whose fully qualified name contains this text matches, so
		// DynamicThresholdFilter counts as a threshold filter too.
		if (filterClassName.contains("ThresholdFilter")) {
			return true;
		}

		// Handle composite filters
		if (filter instanceof CompositeFilter compositeFilter) {
			// Children are checked recursively, so a threshold filter nested at any depth inside
			// composites is found, and the first hit ends the search.
			for (Filter childFilter : compositeFilter.getFiltersArray()) {
				if (containsThresholdFilter(childFilter)) {
					return true;
				}
			}
		}

		return false;
	}

	private static AbstractConfiguration createConfiguration(LoggerContext loggerContext) {
		// Any set value, even an empty string, is used instead of the config file.
		String loggingEnvironment = System.getenv(TS_LOGGING_ENV_VARIABLE_NAME);

		if (loggingEnvironment != null) {
			return configureWithLoggingEnvironment(loggerContext, loggingEnvironment);
		}

		Optional<File> loggingConfigFile = MelnevoInstallationUtils.locateConfigFile(LOG4J_2_CONFIG_FILE);
		if (loggingConfigFile.isPresent()) {
			return configureWithConfigFile(loggerContext, loggingConfigFile.get());
		}

		// default if nothing was configured
		return configureDefaultConsoleLog();
	}

	private static AbstractConfiguration configureWithLoggingEnvironment(LoggerContext loggerContext, String loggingEnvironment) {
		// Two-character backslash-n sequences become real line breaks, so multi-line YAML fits in
		// a one-line variable: "Configuration:\n  status: warn" turns into two lines.
		String replacedLoggingEnvironment = loggingEnvironment.replace("\\n", "\n");
		try (InputStream inputStream = StringUtils.toInputStream(replacedLoggingEnvironment)) {
			// The try block closes the stream when it returns, just after the YAML configuration
			// has been constructed from it.
			return new YamlConfiguration(loggerContext, new ConfigurationSource(inputStream));
		} catch (IOException e) {
			LOGGER.error("Unexpected IO error while working in memory: {}", e.getMessage(), e);
			// System.exit does not return; the null only satisfies the compiler.
			System.exit(-1);
			return null;
		}
	}

	@VisibleForTesting
	static AbstractConfiguration configureWithConfigFile(LoggerContext loggerContext,
			File loggingConfigFile) {
		String filePath = loggingConfigFile.getAbsolutePath();

		File configFile = new File(filePath);
		// Lower-casing lets the extension checks match names such as LOG4J2.YAML.
		String configFileName = configFile.getName().toLowerCase();

		ConfigurationFactory configurationFactory = getConfigurationFactory(configFileName);
		// The cast assumes the chosen factory yields an AbstractConfiguration; any other
		// Configuration type throws ClassCastException.
		return (AbstractConfiguration) configurationFactory.getConfiguration(loggerContext, createConfigSource(configFile));
	}

	private static ConfigurationFactory getConfigurationFactory(String configFileName) {
		if (configFileName.endsWith(".yml") || configFileName.endsWith(".yaml")) {
			return new YamlConfigurationFactory();
		} else if (configFileName.endsWith(".json")) {
			return new JsonConfigurationFactory();
		}
		return ConfigurationFactory.getInstance();
	}

	private static BuiltConfiguration configureDefaultConsoleLog() {
		ConfigurationBuilder<BuiltConfiguration> builder = ConfigurationBuilderFactory.newConfigurationBuilder();
		builder.setConfigurationName("MelnevoConsole");
		builder.setStatusLevel(Level.ERROR);
		String consoleAppenderRef = "stdout";
		AppenderComponentBuilder appenderBuilder =
				builder.newAppender(consoleAppenderRef, "CONSOLE").addAttribute("target", ConsoleAppender.Target.SYSTEM_OUT);
		appenderBuilder.add(
				builder.newLayout("PatternLayout").addAttribute("pattern",
						"* %-5level [%threadName] %date:%variablesNotEmpty{ %mdc{job,trigger,project,commit}:} %message%n"));
		builder.add(appenderBuilder);
		// The root logger sends INFO and above to the stdout appender through its reference.
		builder.add(builder.newRootLogger(Level.INFO).add(builder.newAppenderRef(consoleAppenderRef)).addAttribute("level", Level.INFO));
		return builder.build();
	}

	private static ConfigurationSource createConfigSource(File configFile) {
		try {
			return new ConfigurationSource(new FileInputStream(configFile), configFile);
		} catch (IOException e) {
			LOGGER.error("Error accessing logger configuration file: {}", e.getMessage(), e);
			System.exit(-1);
			return null;
		}
	}
}
