/*
 * Runs the service API on Jetty as an index runnable. The constructor normalizes the URL prefix
 * and captures the ports and bind hostname from the ServerConfiguration. startDemons builds a
 * Server with an optional plain HTTP connector and an optional HTTPS connector, then installs the
 * handler chain and starts the server. The handler chain wraps, in order: an optional security
 * handler that forces HTTPS, then a HandlerList. That list holds the Jersey servlet context at the
 * prefix, followed by a rewrite rule that redirects "/" to the prefix. stopServer and isRunning
 * check for a null server, so before startDemons they do nothing and return false.
 */
package org.solmerio.engine.service;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.run.IndexRunnableBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.api.ApiApplication;
import org.solmerio.engine.service.api.factory.StaticContextFactory;
import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.engine.service.handler.IStaticServiceContext;
import org.solmerio.engine.service.handler.StaticServiceContext;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jetty.rewrite.handler.RedirectPatternRule;
import org.eclipse.jetty.rewrite.handler.RewriteHandler;
import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlets.CrossOriginFilter;
import org.eclipse.jetty.util.security.Constraint;
import org.glassfish.jersey.servlet.ServletContainer;
import org.glassfish.jersey.servlet.ServletProperties;

/**
 * Provides a SolmeRio service via Jetty.
 */
public class ServiceServer extends IndexRunnableBase {

	/** Logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The hostname to bind to (may be null to bind to all available). */
	private final String hostname;

	/** The port (may be zero to indicate that no socket connector should be used). */
	private final int port;

	/** The prefix for URLs executed by this server. */
	private final String urlPrefix;

	/** Used for the jetty server. */
	private Server server;

	/** The server configuration */
	private final ServerConfiguration serverConfiguration;

	/** Creates a server for the given configuration. */
	public ServiceServer(ServerConfiguration configuration) {
		String urlPrefix = configuration.getUrlPrefix();
		// The prefix ends up with a trailing slash and no leading slash; for example "/api"
		// becomes "/api/" and then "api/".
		urlPrefix = StringUtils.ensureEndsWith(urlPrefix, "/");
		urlPrefix = StringUtils.stripPrefix(urlPrefix, "/");
		this.urlPrefix = urlPrefix;
		this.port = configuration.getHttpPort();
		this.hostname = configuration.getBindHostname();
		this.serverConfiguration = configuration;
	}

	/** {@inheritDoc} */
	@Override
	protected void startDemons() {
		server = new Server();
		// A port of zero skips the plain HTTP connector, so only HTTPS is served if it is
		// configured.
		if (port != 0) {
			HttpConfiguration httpConfiguration = new HttpConfiguration();
			httpConfiguration.setSendServerVersion(false);
			if (serverConfiguration.isHttpsConfigured()) {
				// The secure port is where Jetty redirects plain HTTP requests that hit the
				// confidential-transport constraint set up in createHandler.
				httpConfiguration.setSecurePort(serverConfiguration.getHttpsPort());
			}
			ServerConnector httpConnector = new ServerConnector(server, new HttpConnectionFactory(httpConfiguration));
			httpConnector.setPort(port);
			// A null hostname leaves the connector bound to all interfaces.
			if (hostname != null) {
				httpConnector.setHost(hostname);
			}
			server.addConnector(httpConnector);
		}

		if (serverConfiguration.isHttpsConfigured()) {
			// This call is outside the try below, so a keystore failure propagates directly
			// without the fatal log entry.
			HTTPSUtils.enableHTTPS(server, serverConfiguration);
		}

		try {
			// Handler creation can throw StorageException; it is caught below together with any
			// startup failure, logged as fatal and rethrown as ServerStartFailedException.
			server.setHandler(createHandler());
			server.start();
		} catch (Exception e) {
			LOGGER.fatal("Exception occurred in the HTTP server: " + e.getMessage(), e);
			throw new ServerStartFailedException(e);
		}
	}

	/** Creates a handler for Jersey. Configures the given context with all resources. */
	private Handler createJerseyHandler(IStaticServiceContext staticServiceContext, String prefix) {
		ServletContextHandler context = new ServletContextHandler(server, prefix);
		// Every path below the context path is passed to the Jersey servlet container.
		ServletHolder jerseyServlet = context.addServlet(ServletContainer.class, "/*");
		jerseyServlet.setInitParameter(ServletProperties.JAXRS_APPLICATION_CLASS, ApiApplication.class.getName());
		// A load-on-startup value of zero initializes Jersey when the context starts rather than
		// on the first request.
		jerseyServlet.getRegistration().setLoadOnStartup(0);

		// The static service context is attached to the servlet context so that the API resources
		// can obtain the index layer, configuration and lock provider.
		StaticContextFactory.attachTo(context, staticServiceContext);
		addCrossOriginFilter(context);

		return context;
	}

	/** Adds a filter to the given context that enables CORS access. */
	private static void addCrossOriginFilter(ServletContextHandler context) {
		FilterHolder filterHolder = new FilterHolder(CrossOriginFilter.class);
		// Any header and any origin are allowed, and the allowed methods are all EHttpMethod
		// values joined by commas; for example, GET and POST would give "GET,POST".
		filterHolder.setInitParameter(CrossOriginFilter.ALLOWED_HEADERS_PARAM, "*");
		filterHolder.setInitParameter(CrossOriginFilter.ALLOWED_ORIGINS_PARAM, "*");
		filterHolder.setInitParameter(CrossOriginFilter.ALLOWED_METHODS_PARAM,
				Arrays.stream(EHttpMethod.values()).map(Object::toString).collect(Collectors.joining(",")));
		// With chaining disabled, the filter answers CORS preflight requests itself and does not
		// pass them on to Jersey.
		filterHolder.setInitParameter(CrossOriginFilter.CHAIN_PREFLIGHT_PARAM, Boolean.FALSE.toString());
		context.addFilter(filterHolder, "/*", null);
	}

	/**
	 * Create the request handler for Jetty
	 *
	 * @return the handler
	 */
	private Handler createHandler() throws StorageException {

		// indexLayer and lockProvider are inherited from IndexRunnableBase.
		StaticServiceContext staticServiceContext = new StaticServiceContext(indexLayer, serverConfiguration,
				lockProvider);

		String prefix = "/" + UniformPathUtils.cleanPath(urlPrefix);

		Handler mainHandler = createJerseyHandler(staticServiceContext, prefix);

		// The redirect rule is placed behind the Jersey context, so it only sees requests the
		// context does not handle.
		mainHandler = wrapInRedirectHandler(mainHandler);

		// The HTTPS redirect applies only when HTTPS is configured and a separate system property
		// has not been set to "true" to disable it.
		if (serverConfiguration.isHttpsConfigured() && !Boolean.getBoolean("com.melnevo.ssl.disable-redirect")) {
			Constraint constraint = new Constraint();
			// A confidential data constraint makes Jetty redirect requests that arrive over the
			// plain connector to the secure port set in startDemons.
			constraint.setDataConstraint(Constraint.DC_CONFIDENTIAL);

			ConstraintMapping constraintMapping = new ConstraintMapping();
			constraintMapping.setConstraint(constraint);
			constraintMapping.setPathSpec("/*");

			ConstraintSecurityHandler securityHandler = new ConstraintSecurityHandler();
			securityHandler.setConstraintMappings(new ConstraintMapping[] { constraintMapping });
			// The security handler wraps the whole chain, including the root redirect, so even "/"
			// is first moved to HTTPS.
			securityHandler.setHandler(mainHandler);

			return securityHandler;
		}

		return mainHandler;
	}

	/*
	 * Wrap the primary handler with a {@link RewriteHandler} for redirecting from root URL to the URL prefix.
	 */
	private Handler wrapInRedirectHandler(Handler primaryHandler) {
		RewriteHandler rewriteHandler = new RewriteHandler();
		// A request for exactly "/" is redirected to the prefix; for example, with prefix "api/"
		// it goes to "/api/".
		rewriteHandler.addRule(new RedirectPatternRule("/", "/" + urlPrefix));

		// HandlerList tries each handler in turn until one handles the request, so the Jersey
		// context gets the first chance.
		return new HandlerList(primaryHandler, rewriteHandler);
	}

	/** Stops the server. */
	public void stopServer() throws Exception {
		if (server != null) {
			server.stop();
		}
	}

	/** Returns the prefix used for URLs */
	public String getUrlPrefix() {
		return urlPrefix;
	}

	/** Returns whether the service is running */
	public boolean isRunning() {
		if (server != null) {
			return server.isRunning();
		}
		return false;
	}
}
