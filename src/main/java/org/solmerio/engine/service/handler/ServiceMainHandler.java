package org.solmerio.engine.service.handler;

import io.swagger.v3.oas.annotations.Hidden;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.Providers;

import org.solmerio.engine.persistence.store.SchemaNotFoundException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.ServiceRegistry;
import org.solmerio.engine.service.api.authentication.AuthenticationFilter;
import org.solmerio.engine.service.api.authentication.RequiresNoLogin;
import org.solmerio.engine.service.api.logging.ServiceLoggingFilter;
import org.solmerio.engine.service.api.util.JaxRsFormDataProvider;
import org.solmerio.engine.service.authentication.AuthenticationRequestHandler;
import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
import org.solmerio.engine.service.base.ReadCacheEnabled;
import org.solmerio.engine.service.core.CacheConfiguration;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.core.ICacheableService;
import org.solmerio.engine.service.core.ISolmeRioService;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jetty.server.MultiParts;

/**
 * Handler for all non-static files.
 *
 */
@Path("{target: .+}")
// Prevent Swagger documentation of catch-all resource
@Hidden
public class ServiceMainHandler {

	/** Service context. */
	@Context
	private IStaticServiceContext staticServiceContext;

	/** UriInfo. */
	@Context
	private UriInfo uri;

	/** The request context. */
	@Context
	private ContainerRequestContext requestContext;

	/** Service profiler. */
	@Context
	private IServiceProfiler serviceProfiler;

	/** JAXRS Providers. */
	@Context
	private Providers providers;

	/** Handles HTTP GET requests. */
	@GET
	@RequiresNoLogin
	@Consumes({ "*/*" })
	@Produces({ "*/*" })
	public Response handleGet(@PathParam("target") String target, @Context HttpServletRequest request)
			throws IOException, ServiceException {
		// Login is checked in handleRequest against the resolved service class, hence
		// @RequiresNoLogin on every method.
		return handleRequest(target, request, EHttpMethod.GET);
	}

	/** Handles HTTP POST requests. */
	@POST
	@RequiresNoLogin
	@Consumes({ "*/*" })
	@Produces({ "*/*" })
	public Response handlePost(@PathParam("target") String target, @Context HttpServletRequest request)
			throws IOException, ServiceException {
		return handleRequest(target, request, EHttpMethod.POST);
	}

	/** Handles HTTP PUT requests. */
	@PUT
	@RequiresNoLogin
	@Consumes({ "*/*" })
	@Produces({ "*/*" })
	public Response handlePut(@PathParam("target") String target, @Context HttpServletRequest request)
			throws IOException, ServiceException {
		return handleRequest(target, request, EHttpMethod.PUT);
	}

	/** Handles HTTP DELETE requests. */
	@DELETE
	@RequiresNoLogin
	@Consumes({ "*/*" })
	@Produces({ "*/*" })
	public Response handleDelete(@PathParam("target") String target, @Context HttpServletRequest request)
			throws IOException, ServiceException {
		return handleRequest(target, request, EHttpMethod.DELETE);
	}

	/**
	 * Processes the request for the given target and returns the appropriate
	 * response.
	 *
	 */
	private Response handleRequest(String target, HttpServletRequest request, EHttpMethod method)
			throws ServiceException, IOException {

		// A target with a leading slash comes from a doubled slash in the request path. A 307
		// redirect keeps the method and body, and replacePath keeps the query string. This returns
		// before multipart parsing, so no temp files are created.
		if (target.startsWith("/")) {
			// We remove the super slash and redirect.
			target = StringUtils.stripPrefix(target, "/");
			URI nonPrefixedUri = UriBuilder.fromUri(uri.getRequestUri()).replacePath(target).build();
			return Response.temporaryRedirect(nonPrefixedUri).build();
		}

		// for POST requests with multipart preload multipart data once
		PairList<String, LazyMultiPartContent> multipartData = getMultiPartData(request, method);

		String projectOrAlias = ServiceHandlerUtils.determineProject(requestContext);
		String target2 = ServiceHandlerUtils.determineTarget(target);

		// Without a project in the request, only global services are searched.
		Pair<Class<? extends ISolmeRioService>, String> serviceAndTarget;
		try {
			serviceAndTarget = findService(target2, (projectOrAlias == null));
		} catch (ServiceNotFoundException e) {
			if (multipartData != null && multipartData.size() > 0) {
				deleteMultipartDataTempFiles(request, null);
			}
			throw e;
		}
		Class<? extends ISolmeRioService> serviceClass = serviceAndTarget.getFirst();

		// When a service is explicitly declared as "Anonymous", we assume we don't
		// need a logged-in user.
		boolean targetRequiresLoggedInUser = !serviceClass.isAnnotationPresent(ASolmeRioAnonymousService.class);

		// Multipart data is read before authentication so credentials or tokens sent as form parts
		// can be looked up by field name. For anonymous services a user may still be resolved but
		// is not required.
		User user = staticServiceContext.getAuthenticationRequestHandler().authenticate(requestContext,
				pName -> getMultiParamFieldValue(multipartData, pName), targetRequiresLoggedInUser);
		// Unauthenticated requests to non-anonymous services stop here, before statistics or
		// service creation.
		if (targetRequiresLoggedInUser && user == null) {
			if (multipartData != null && multipartData.size() > 0) {
				deleteMultipartDataTempFiles(request, user);
			}
			return AuthenticationFilter.handleUnauthenticatedUser(null, requestContext);
		}

		// projectOrAlias may be null here for global services.
		if (user != null) {
			ServiceStatisticsRecorder statisticsRecorder = staticServiceContext.getServiceStatisticsRecorder();
			statisticsRecorder.updateUserAccess(projectOrAlias, user.getUsername());
			// The request may be null (see getMultiPartData), in which case no user agent is
			// recorded.
			if (request != null) {
				statisticsRecorder.updateUserAgent(user.getUsername(), request.getHeader("User-Agent"));
			}
		}

		Response jaxRsResponse;
		try {
			ISolmeRioService service = createAndInitService(serviceClass, projectOrAlias, user, serviceProfiler);
			// The CSRF token is removed from the multipart data before the service sees it.
			HttpQuery query = createQuery(method, AuthenticationRequestHandler.filterOutCsrfToken(multipartData),
					serviceAndTarget.getSecond());
			jaxRsResponse = processQuery(query, service, requestContext);
		} catch (ServiceException e) {
			// Attaches the username to the exception that is rethrown.
			setUserForException(e, user);
			throw e;
		} finally {
			// This runs on success and failure, so temp files of an upload are removed either way.
			// An exception thrown while deleting replaces any exception from the try block.
			if (multipartData != null && multipartData.size() > 0) {
				deleteMultipartDataTempFiles(request, user);
			}
		}

		// Reached only when processing succeeded; a thrown ServiceException skips the critical
		// event message.
		String criticalEvent = determineCriticalEventMessage(method, serviceClass);
		ServiceLoggingFilter.setCriticalEventMessage(requestContext, criticalEvent);

		return jaxRsResponse;
	}

	/**
	 * returns the multipart data for POST methods with content-type
	 * multipart/form-data
	 *
	 * @throws IOException      if reading the multipart content fails
	 * @throws ServiceException if reading internal service parts of the multipart
	 *                          data fail
	 *
	 */
	private PairList<String, LazyMultiPartContent> getMultiPartData(HttpServletRequest request, EHttpMethod method)
			throws IOException, ServiceException {
		PairList<String, LazyMultiPartContent> multipartData = null;
		String contentType = requestContext.getHeaderString(HttpHeaders.CONTENT_TYPE);
		// startsWith allows parameters such as "; boundary=...". For any other request this
		// returns null, not an empty list.
		if (method == EHttpMethod.POST && contentType != null && contentType.startsWith("multipart/form-data")) {
			// The request is null only when running outside a servlet container, as in service
			// tests.
			CCSMAssert.isNotNull(request,
					"multipart/form-data POST requests are not supported in service tests using the SolmeRio based service framework! Write a system test instead.");
			multipartData = HttpRequestUtils.getMultipartData(request);
		}
		return multipartData;
	}

	/** Returns the value of a field in multipart data by name */
	private static Optional<String> getMultiParamFieldValue(PairList<String, LazyMultiPartContent> multipartData,
			String name) {
		if (multipartData == null) {
			return Optional.empty();
		}
		// Only the first part with this name is used; later duplicates are ignored.
		int index = multipartData.getFirstList().indexOf(name);
		if (index < 0) {
			return Optional.empty();
		}
		// this may throw Service Exceptions
		try {
			return Optional.of(multipartData.getSecond(index).asString());
		} catch (InternalServiceException e) {
			// The lambda passed to authenticate cannot throw checked exceptions, so read failures
			// become a JAX-RS 500.
			throw new InternalServerErrorException(e);
		}
	}

	/**
	 * Determine the critical event message for the given method and service type.
	 */
	private static String determineCriticalEventMessage(EHttpMethod method,
			Class<? extends ISolmeRioService> serviceClass) {
		Map<EHttpMethod, PairList<Class<? extends ISolmeRioService>, String>> criticalEventServices = ServiceRegistry
				.getInstance().getCriticalEventServices();
		// Gives the index of the first matching entry, or null when this service and method pair
		// is not registered as critical.
		int criticalEventIndex = criticalEventServices.get(method).extractFirstList().indexOf(serviceClass);
		if (criticalEventIndex == -1) {
			return null;
		}
		return criticalEventServices.get(method).getSecond(criticalEventIndex);
	}

	/**
	 * Deletes temporary files used by the multipart data.
	 *
	 * @throws ServiceException
	 */
	private static void deleteMultipartDataTempFiles(HttpServletRequest request, User user) throws ServiceException {
		// Closing Jetty's MultiParts deletes the temporary files backing the parts.
		MultiParts parts = (MultiParts) request.getAttribute("org.eclipse.jetty.multiParts");
		if (parts != null) {
			try {
				parts.close();
			} catch (IOException e) {
				ServiceException ex = new InternalServiceException("Error while deleting multipart request parts", e);
				setUserForException(ex, user);
				throw ex;
			}
		}
	}

	/**
	 * Sets the given user also for the given exception.
	 */
	private static void setUserForException(ServiceException e, User user) {
		if (user != null) {
			e.setUser(user.getUsername());
		}
	}

	/**
	 * Processes the given query.
	 *
	 * @throws ServiceException
	 */
	private Response processQuery(HttpQuery query, ISolmeRioService service, ContainerRequestContext requestContext)
			throws ServiceException {

		try {
			boolean profilingEnabled = serviceProfiler.isEnabled();

			// With profiling on, no ETag check is done, so every request runs the full service.
			if (profilingEnabled) {
				// when profiling is enabled caching is deactivated.
				addNoCacheHeaderTo(requestContext);
			} else {
				Response notModifiedResponse = getNotModifiedResult(service, query, requestContext);
				boolean resultCachableAndStillValid = notModifiedResponse != null;
				if (resultCachableAndStillValid) {
					return notModifiedResponse;
				}
			}

			HttpResult result = service.process(query);

			return result.convertToResponse();
		} catch (StorageException e) {
			// Storage failures while checking the cache or processing are reported as internal
			// service errors.
			throw new InternalServiceException("Access to storage system failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Creates a query from the jersey request and a given target. If there was a
	 * multi-part body with a LazyMultipartContent theses parameters are put into
	 * the query after reading the content as strings.
	 */
	private HttpQuery createQuery(EHttpMethod method, PairList<String, LazyMultiPartContent> multipartData,
			String target) throws IOException, InternalServiceException {
		String mimeType = requestContext.getHeaderString("Content-Type");
		EMimeType contentType = EMimeType.fromType(mimeType);

		List<EMimeType> acceptedTypes = HttpRequestUtils
				.parseAcceptHeader(requestContext.getHeaderString(HttpHeaders.ACCEPT));

		String authorizationHeader = requestContext.getHeaderString(HttpHeaders.AUTHORIZATION);
		Map<String, String> cookies = readCookies(requestContext);

		Map<String, String[]> parameters = getQueryAndFormDataParameters(method, uri, multipartData);

		HttpQuery httpQuery = new HttpQuery(method, target, HttpRequestUtils.readContent(requestContext), contentType,
				parameters, multipartData, acceptedTypes, cookies, authorizationHeader);

		// Every header whose name starts with "X-" is forwarded. getHeaderString joins repeated
		// values with commas.
		requestContext.getHeaders().keySet().stream().filter(header -> header.startsWith("X-"))
				.forEach(header -> httpQuery.appendXHeader(header, requestContext.getHeaderString(header)));

		return httpQuery;
	}

	/**
	 * Returns the combined set of query parameters contained in the URI and formdata
	 * parameter (this concerns only HTTP POST requests with MIME type
	 * application/x-www-form-urlencoded)
	 */
	private Map<String, String[]> getQueryAndFormDataParameters(EHttpMethod method, UriInfo uri,
			PairList<String, LazyMultiPartContent> multipartData) throws InternalServiceException, IOException {

		// extract the query parameters
		HashMap<String, String[]> parameters = new HashMap<>();
		// Each query parameter keeps all its values in order as one array.
		uri.getQueryParameters()
				.forEach((key, value) -> parameters.put(key, value.toArray(new String[value.size()])));

		String contentType = requestContext.getHeaderString(HttpHeaders.CONTENT_TYPE);

		// multipartData is non-null only for multipart POSTs, so it and the urlencoded branch
		// never both apply.
		if (multipartData != null) {
			// When multipart data is present, add all parameters read by the
			// LazyMultiPartContent#asString() method
			for (Pair<String, LazyMultiPartContent> multipartDatum : multipartData) {
				String parameter = multipartDatum.getFirst();
				String[] existingParams = parameters.getOrDefault(parameter, new String[] {});

				// We ignore contents that exceed a size limit of 1 MB, so that large
				// amounts of data are not loaded into memory as String.
				if (multipartDatum.getSecond().size() > 1024 * 1024) {
					// Parts over 1048576 bytes are left out of the string parameters but still
					// reach the query through multipartData. A part of exactly 1048576 bytes is
					// still included.
					continue;
				}

				String[] multiPartValue = new String[] { multipartDatum.getSecond().asString() };
				// Query values come first. For example, "?a=1" plus a part "a" with value "2"
				// gives ["1", "2"].
				parameters.put(parameter, (String[]) CollectionUtils.concatenateArrays(existingParams, multiPartValue));
			}
		} else if (method == EHttpMethod.POST && (contentType != null)
				&& contentType.startsWith(MediaType.APPLICATION_FORM_URLENCODED)) {

			// check for form data and prepare 'parameters' content in this case
			// this enables that the server recognizes form fields on POST requests with
			// application/x-www-form-urlencoded mime type.
			new JaxRsFormDataProvider(requestContext, providers).getFormParameters().forEach((parameter, values) -> {
				String[] existingParams = parameters.getOrDefault(parameter, new String[] {});
				parameters.put(parameter,
						(String[]) CollectionUtils.concatenateArrays(existingParams, values.toArray(new String[] {})));
			});

		}

		return parameters;
	}

	/** Returns the cookies from the given {@link ContainerRequestContext}. */
	private static Map<String, String> readCookies(ContainerRequestContext request) {
		Map<String, Cookie> requestCookies = request.getCookies();

		// Sometimes, this is null
		if (requestCookies == null) {
			return Collections.emptyMap();
		}

		Map<String, String> cookies = new HashMap<>();
		// Keyed by the cookie's own name. If two cookies share a name, the later one wins.
		requestCookies.forEach((name, cookie) -> cookies.put(cookie.getName(), cookie.getValue()));

		return cookies;
	}

	/**
	 * The purpose of this method is to determine whether the result of the service
	 * call on the current query is cachable. In case that is true, the method set
	 * the properties in the requestContext accordingly. If it is not cachable, a
	 * no-cache header is set and null is returned.
	 *
	 * @return result if the result is cachable and the result was not modified
	 *         between the last call of the service, or null indicating a cache miss
	 *         and the need to compute the result.
	 * @throws ServiceException
	 * @throws StorageException
	 */
	private static Response getNotModifiedResult(ISolmeRioService service, HttpQuery query,
			ContainerRequestContext requestContext) throws ServiceException, StorageException {

		// Caching is skipped when it is disabled globally or the service does not implement
		// ICacheableService.
		boolean isNotDisabled = !CacheConfiguration.getInstance().isServiceCacheDisabled();

		boolean supportsReadCaching = isNotDisabled && service instanceof ICacheableService;
		if (!supportsReadCaching) {
			addNoCacheHeaderTo(requestContext);
			return null;
		}

		// i.e. we already know supportsReadCaching == true
		@SuppressWarnings("null")
		ICacheableService cacheableService = (ICacheableService) service;

		String etag = cacheableService.generateContentHash(query);

		// For example, 60 gives "max-age=60". Zero or a negative value means no-cache.
		int maxCacheSeconds = cacheableService.getMaxCacheSeconds(query);
		if (maxCacheSeconds > 0) {
			requestContext.setProperty("cache-control", "max-age=" + maxCacheSeconds);
		} else {
			addNoCacheHeaderTo(requestContext);
		}

		// With no content hash there is no 304 check, but the cache-control property set above
		// still applies.
		if (etag != null) {
			Set<String> cachedTags = HttpRequestUtils.determineBrowserEtags(requestContext);

			// A match returns 304 without calling process. The cache-control property is already
			// set at this point.
			if (cachedTags.contains(etag)) {
				return Response.notModified(new EntityTag(etag)).build();
			}

			// Stored so the computed response can carry this ETag.
			requestContext.setProperty("etag", new EntityTag(etag));
		}

		return null;
	}

	/**
	 * Adds the a no-cache header to the given {@link ContainerRequestContext}.
	 */
	private static void addNoCacheHeaderTo(ContainerRequestContext requestContext) {
		requestContext.setProperty("cache-control", "no-cache");
	}

	/**
	 * Creates a service of the given class, initialises it and returns it.
	 *
	 * @throws ServiceException
	 */
	private ISolmeRioService createAndInitService(Class<? extends ISolmeRioService> serviceClass, String projectOrAlias,
			User user, IServiceProfiler profilingSupport) throws ServiceException {
		try {
			// The service class needs an accessible no-argument constructor; each request gets a
			// new instance.
			ISolmeRioService service = serviceClass.newInstance();
			boolean readCaching = serviceClass.isAnnotationPresent(ReadCacheEnabled.class);
			service.init(staticServiceContext.constructServiceInfo(projectOrAlias, user, profilingSupport, readCaching,
					false));
			return service;
		} catch (InstantiationException | IllegalAccessException e) {
			throw new InternalServiceException("Could not create service " + serviceClass, e);
		} catch (SchemaNotFoundException e) {
			throw new ServiceNotFoundException("Could not create service due to storage problems: " + e.getMessage(),
					e);
		} catch (StorageException e) {
			throw new InternalServiceException("Could not create service due to storage problems: " + e.getMessage(),
					e);
		}
	}

	/**
	 * Finds the service for the given target. Strips off the service prefix and a
	 * leading slash from the target.
	 * 
	 * @throws ServiceNotFoundException
	 */
	private static Pair<Class<? extends ISolmeRioService>, String> findService(String target, boolean global)
			throws ServiceNotFoundException {
		Pair<String, Class<? extends ISolmeRioService>> prefixAndServiceClass;
		if (global) {
			prefixAndServiceClass = ServiceRegistry.getInstance().findGlobalService(target);
		} else {
			prefixAndServiceClass = ServiceRegistry.getInstance().findProjectService(target);
		}

		if (prefixAndServiceClass == null) {
			throw new ServiceNotFoundException("No service found for target " + target);
		}

		// For example, target "foo/bar" with prefix "foo" becomes "/bar", then "bar" after the
		// slash is stripped.
		String newTarget = StringUtils.stripPrefix(target, prefixAndServiceClass.getFirst());

		newTarget = StringUtils.stripPrefix(newTarget, "/");
		return new Pair<>(prefixAndServiceClass.getSecond(), newTarget);
	}

}
