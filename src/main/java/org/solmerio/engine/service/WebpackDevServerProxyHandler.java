package org.solmerio.engine.service;

import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jetty.proxy.ConnectHandler;
import org.eclipse.jetty.proxy.ProxyServlet;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.handler.HandlerWrapper;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Proxy handler which forwards requests for resources generated through the
 * developer version of webpack to the corresponding development server.
 */
public class WebpackDevServerProxyHandler extends HandlerWrapper {

	/** Matches all URL paths which map to files in the root webapp directory */
	private static final Pattern ROOT_LEVEL_FILE_WITH_EXTENSION_PATTERN = Pattern
			.compile("([^/]+\\.[^/]+|css/.*|images/.*)");

	/** All files which do not need to be proxied to webpack */
	private static final ImmutableSet<String> NO_PROXY_EXCEPTIONS = ImmutableSet.of("index.html",
			"taint-analysis-findings-export.csv", "debug-finding-tracking-consistency.txt", "issue-finding-badge.svg",
			"finding-merge-request-badge.svg", "metric-badge.svg", "customChecks.tex", "feature-list.md",
			"performance-aggregate.csv", "performance-state-changes.csv", "performance-details.csv",
			"performance-store-details.csv", "tga-method-issue.csv",
			"tga-badge.svg", "openapi.json", "openapi.yaml", "servicedoc.html", "indexdoc.html", "custom.css");

	/** Prefix added to URL paths */
	private final String prefix;

	/** Create and initialize the handler */
	private WebpackDevServerProxyHandler(String prefix) {
		// The servlet context below is created with this ConnectHandler as its parent, so the
		// ConnectHandler is the only handler this wrapper calls directly.
		ConnectHandler proxy = new ConnectHandler();
		ServletContextHandler context = new ServletContextHandler(proxy, prefix, ServletContextHandler.NO_SESSIONS);

		// A transparent proxy servlet forwards every path under the context to the local webpack
		// dev server on port 9090, mapping paths onto its root.
		ServletHolder proxyServlet = new ServletHolder(ProxyServlet.Transparent.class);
		proxyServlet.setInitParameter("proxyTo", "http://127.0.0.1:9090/");
		proxyServlet.setInitParameter("prefix", "/");
		context.addServlet(proxyServlet, "/*");
		setHandler(proxy);

		// The prefix always ends with "/", so stripping it leaves a path with no leading slash.
		// For example, prefix "/ts" becomes "/ts/", and "/ts/app.js" becomes "app.js", which the
		// pattern can match.
		this.prefix = StringUtils.ensureEndsWith(prefix, "/");
	}

	/**
	 * Forwards requests for root-level files which are not listed as exceptions
	 * to the webpack development server.
	 * 
	 * @param baseRequest
	 *            the original unwrapped request object.
	 */
	@Override
	public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		String targetWithoutPrefix = StringUtils.stripPrefix(target, prefix);
		// This forwards single-segment file names with an extension, plus anything under css/ or
		// images/, unless the name is in the exception list. Other requests are not marked
		// handled, so the HandlerList passes them on to the main handler.
		if (ROOT_LEVEL_FILE_WITH_EXTENSION_PATTERN.matcher(targetWithoutPrefix).matches()
				&& !NO_PROXY_EXCEPTIONS.contains(targetWithoutPrefix)) {
			super.handle(target, baseRequest, request, response);
		}
	}

	/**
	 * Chains the proxy to the given handler if in development mode.
	 * 
	 * @param mainHandler
	 *            the handler to use in non-development mode.
	 * @param prefix
	 *            the prefix to add to URL paths.
	 * @return the updated handler.
	 */
	public static Handler wrapInProxyIfNeeded(Handler mainHandler, String prefix) {
		if (isInWebpackMode()) {
			WebpackDevServerProxyHandler proxy = new WebpackDevServerProxyHandler(prefix);
			// The proxy comes first, so it gets the first chance at each request. The main handler
			// still serves everything the proxy leaves unhandled.
			mainHandler = new HandlerList(proxy, mainHandler);
		}
		return mainHandler;
	}

	/**
	 * Returns whether this handler needs to be attached for performing webpack
	 * development builds.
	 */
	public static boolean isInWebpackMode() {
		// Both toggles are needed: dev mode must be on and webpack mode must not be disabled.
		return EFeatureToggle.ENABLE_DEV_MODE.isEnabled() && !EFeatureToggle.DISABLE_WEBPACK_MODE.isEnabled();
	}
}
