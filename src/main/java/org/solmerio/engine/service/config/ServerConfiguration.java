package org.solmerio.engine.service.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.run.InstanceConfiguration;

/**
 * The server wide configuration: ports, bind host, URL prefix, HTTPS keystore,
 * service logging, the number of analysis workers and the database (including
 * the data folder). The values are read from a plain properties file; system
 * properties of the same name take precedence over the file.
 */
public class ServerConfiguration {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String HTTP_PORT_KEY = "server.port";
	private static final String DEFAULT_HTTP_PORT = "8080";
	private static final String BIND_HOSTNAME_KEY = "server.bind-hostname";
	private static final String URL_PREFIX_KEY = "server.urlprefix";
	private static final String INSTANCE_NAME_KEY = "instance.name";
	private static final String HTTPS_PORT_KEY = "https.port";
	private static final String KEYSTORE_PATH_KEY = "https.keystore-path";
	private static final String KEYSTORE_PASSWORD_KEY = "https.keystore-password";
	private static final String CERTIFICATE_ALIAS_KEY = "https.certificate-alias";
	private static final String SERVICE_LOG_LEVEL_KEY = "service-log.level";
	private static final String SERVICE_LOG_INCLUDE_USERS_KEY = "service-log.include-users";
	private static final String SERVICE_LOG_INCLUDE_IP_KEY = "service-log.include-ip";
	private static final String WORKERS_KEY = "engine.workers";

	/** The keys that may also be given as system properties. */
	private static final String[] KEYS = { HTTP_PORT_KEY, BIND_HOSTNAME_KEY, URL_PREFIX_KEY, INSTANCE_NAME_KEY,
			HTTPS_PORT_KEY, KEYSTORE_PATH_KEY, KEYSTORE_PASSWORD_KEY, CERTIFICATE_ALIAS_KEY, SERVICE_LOG_LEVEL_KEY,
			SERVICE_LOG_INCLUDE_USERS_KEY, SERVICE_LOG_INCLUDE_IP_KEY, WORKERS_KEY, "database.type",
			"database.sharding", "database.directory", "database.cache-size" };

	private int httpPort;
	private String bindHostname;
	private String urlPrefix;
	private String instanceName;
	private int httpsPort;
	private String keyStorePath;
	private String keyStorePassword;
	private String certificateAlias;
	private ELogLevel serviceLogLevel;
	private boolean serviceLogIncludeUsers;
	private boolean serviceLogIncludeIp;
	private int workerCount;
	private final DatabaseConfiguration databaseConfiguration = new DatabaseConfiguration();

	/** Creates the configuration from the given properties. */
	public ServerConfiguration(Properties properties) throws ConfigurationException {
		httpPort = extractIntegerParameter(properties, HTTP_PORT_KEY, DEFAULT_HTTP_PORT);
		// The loopback address is the default, so the server is not reachable from
		// other machines unless a host is configured. An empty value binds to all.
		bindHostname = properties.getProperty(BIND_HOSTNAME_KEY, InetAddress.getLoopbackAddress().getHostAddress());
		if (bindHostname.isEmpty()) {
			bindHostname = null;
		}
		urlPrefix = properties.getProperty(URL_PREFIX_KEY, "");
		instanceName = properties.getProperty(INSTANCE_NAME_KEY, "");
		httpsPort = extractIntegerParameter(properties, HTTPS_PORT_KEY, "0");
		keyStorePath = properties.getProperty(KEYSTORE_PATH_KEY);
		keyStorePassword = properties.getProperty(KEYSTORE_PASSWORD_KEY, "");
		certificateAlias = properties.getProperty(CERTIFICATE_ALIAS_KEY);
		String logLevel = properties.getProperty(SERVICE_LOG_LEVEL_KEY, ELogLevel.INFO.name());
		try {
			serviceLogLevel = ELogLevel.valueOf(logLevel.trim().toUpperCase());
		} catch (IllegalArgumentException e) {
			throw new ConfigurationException("Invalid service log level: " + logLevel, e);
		}
		serviceLogIncludeUsers = Boolean.parseBoolean(properties.getProperty(SERVICE_LOG_INCLUDE_USERS_KEY, "true"));
		serviceLogIncludeIp = Boolean.parseBoolean(properties.getProperty(SERVICE_LOG_INCLUDE_IP_KEY, "false"));
		workerCount = extractIntegerParameter(properties, WORKERS_KEY, "2");
		databaseConfiguration.readFromProperties(properties);
	}

	/**
	 * Reads the configuration from the given properties file (which may be
	 * <code>null</code> or missing) and the system properties, which take
	 * precedence.
	 */
	public static ServerConfiguration load(File propertiesFile) throws ConfigurationException {
		Properties properties = new Properties();
		if (propertiesFile != null && propertiesFile.isFile()) {
			try (InputStream in = new FileInputStream(propertiesFile)) {
				properties.load(in);
			} catch (IOException e) {
				throw new ConfigurationException("Could not read " + propertiesFile + ": " + e.getMessage(), e);
			}
		}
		for (String key : KEYS) {
			String value = System.getProperty(key);
			if (value != null) {
				properties.setProperty(key, value);
			}
		}
		ServerConfiguration configuration = new ServerConfiguration(properties);
		configuration.logConfigSettings();
		return configuration;
	}

	/**
	 * Returns the integer value of the given key or the default value if it is
	 * not set.
	 */
	public static int extractIntegerParameter(Properties properties, String key, String defaultValue)
			throws ConfigurationException {
		String value = properties.getProperty(key, defaultValue).trim();
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new ConfigurationException("Value of " + key + " is not a number: " + value, e);
		}
	}

	/** Logs the configuration parameters. */
	public void logConfigSettings() {
		if (httpPort != 0) {
			LOGGER.info("Using HTTP port " + httpPort + " on " + bindHostname);
		}
		if (isHttpsConfigured()) {
			LOGGER.info("Using HTTPS port " + httpsPort + " on " + bindHostname);
		}
		databaseConfiguration.logConfigSettings();
	}

	/** Returns the HTTP port (0 for no plain HTTP connector). */
	public int getHttpPort() {
		return httpPort;
	}

	/** Returns the HTTPS port (0 if HTTPS is not configured). */
	public int getHttpsPort() {
		return httpsPort;
	}

	/** Returns whether HTTPS is configured. */
	public boolean isHttpsConfigured() {
		return httpsPort != 0;
	}

	/** Returns the host name to bind to. */
	public String getBindHostname() {
		return bindHostname;
	}

	/** Returns the prefix of all URLs served. */
	public String getUrlPrefix() {
		return urlPrefix;
	}

	/** Returns the name of this instance (may be empty). */
	public String getInstanceName() {
		return instanceName;
	}

	/** Returns the path of the keystore holding the HTTPS certificate. */
	public String getKeyStorePath() {
		return keyStorePath;
	}

	/** Returns the password of the keystore. */
	public String getKeyStorePassword() {
		return keyStorePassword;
	}

	/** Returns the alias of the certificate in the keystore. */
	public String getCertificateAlias() {
		return certificateAlias;
	}

	/** Returns the level from which on service calls are logged. */
	public ELogLevel getServiceLogLevel() {
		return serviceLogLevel;
	}

	/** Returns whether service logs include the user names. */
	public boolean isServiceLogIncludeUsers() {
		return serviceLogIncludeUsers;
	}

	/** Returns whether service logs include the client IP. */
	public boolean isServiceLogIncludeIp() {
		return serviceLogIncludeIp;
	}

	/** Returns the number of analysis workers. */
	public int getWorkerCount() {
		return workerCount;
	}

	/** Returns the configuration of this instance handed to workers and option validation. */
	public InstanceConfiguration toInstanceConfiguration() {
		return new InstanceConfiguration();
	}

	/** Returns the database configuration, which holds the data folder. */
	public DatabaseConfiguration getDatabaseConfiguration() {
		return databaseConfiguration;
	}
}
