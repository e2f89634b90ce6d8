package org.solmerio.engine.service.authentication;

import com.google.common.collect.ImmutableSet;

import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.core.Cookie;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;

import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.util.IMultiPartFormDataProvider;
import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.engine.service.handler.HttpRequestUtils;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.collections.CaseInsensitiveStringSet;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Handler responsible for authenticating users in web
 * service
 */
public class AuthenticationRequestHandler {
	/**
	 * Message whose payload is a newline-separated list of usernames. Each instance receiving it
	 * drops cached sessions of those users, matching names regardless of case.
	 */
	private static final String INVALIDATE_SESSION_CACHE_FOR_USERS_MESSAGE = "invalidate-session-cache-user";

	/** Invalidates entries from the session cache. This may only result in the user reauthenticating with the basic authentication. */
	public static final String INVALIDATE_SESSION_CACHE_FOR_TOKEN_MESSAGE = "invalidate-session-cache-token";

	/** Invalidates the complete access token cache. */
	private static final String INVALIDATE_ACCESS_TOKEN_CACHE_MESSAGE = "invalidate-access-token-cache";

	/**
	 * Header field which needs to be set when session based authentication is
	 * used, otherwise requests will fail to make sure we have no CSRF attacks.
	 */
	private static final String CSRF_HEADER_NAME = "X-Requested-By";
	/**
	 * Name of field for the token used for CSRF protection. Can be used as an
	 * easy alternative for the HTTP header in cases where the is no easy / clean
	 * way of setting the header, e.g. if the request is a multipart request and
	 * a non-file parameter is needed.
	 */
	private static final String MULTIPART_CSRF_TOKEN = "csrfToken";

	/**
	 * HTTP methods for which it is not necessary to check the
	 * {@value #CSRF_HEADER_NAME} header.
	 */
	private static final Set<String> METHODS_TO_IGNORE = ImmutableSet.of("GET",
			"HEAD", "OPTIONS");

	/** Number of hours after which a session expires. */
	private static final int SESSION_TIMEOUT_IN_HOURS = Integer
			.getInteger("com.melnevo.session-timeout", 8);

	/** Default session expiration duration */
	private static final Duration DEFAULT_EXPIRATION_DURATION = Duration.ofHours(SESSION_TIMEOUT_IN_HOURS);

	/** Session is valid for at least this duration after its expiration was updated */
	private static final Duration DEFAULT_EXTENSION_DURATION = Duration.ofHours(SESSION_TIMEOUT_IN_HOURS);

	/**
	 * Time between session expiration updates. This MUST always be smaller than
	 * the session duration.
	 */
	private static final int SESSION_EXPIRATION_UPDATE_TIME = 60 * 60 * 1000;

	/** The maximal amount of session tokens that can be scheduled for expiration update. */
	private static final int MAXIMAL_SESSION_TOKENS_FOR_EXPIRATION = 100;

	/**
	 * Name of the system property that disables authentication. Only use in
	 * developer scenarios.
	 */
	private static final String AUTHENTICATION_DISABLED_PROPERTY = "com.melnevo.dev.disable-authentication";

	/**
	 * If true, authentication is entirely disabled. Only use in developer
	 * scenarios.
	 */
	private static final boolean AUTHENTICATION_DISABLED = Boolean
			.getBoolean(AUTHENTICATION_DISABLED_PROPERTY);

	/**
	 * Cookie max-age and session lifetime used instead of the default when the user asks to stay
	 * logged in, i.e. 30 days instead of the 8-hour default.
	 */
	private static final Duration STAY_LOGGED_DURATION = Duration.ofDays(30);

	/**
	 * Access-ordered LinkedHashMap used as an LRU cache of at most 500 sessions. It is not
	 * thread-safe, so every access synchronizes on the map itself. The resize threshold is 1000 *
	 * 0.6 = 600, which is above the cap, so the table never rehashes.
	 */
	private final Map<String, CachedUser> sessionCache = new LinkedHashMap<String, CachedUser>(1000, 0.6f, true) {

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, CachedUser> eldest) {
			// Inserting the 501st entry evicts the least recently accessed one.
			return size() > 500;
		}
	};

	/**
	 * Same LRU layout as the session cache. Keys are username and access key joined by a colon, so
	 * entries cannot be found by username alone.
	 */
	private final Map<String, CachedUser> accessKeyCache = new LinkedHashMap<String, CachedUser>(1000, 0.6f, true) {

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, CachedUser> eldest) {
			return size() > 500;
		}
	};

	/** Session tokens to update at next request. Accessed concurrently from authentication requests. */
	private final Set<String> sessionTokensMarkedForExpirationUpdate = new HashSet<>();

	private final UserIndex userIndex;
	private final SessionIndex sessionIndex;
	private final AccessKeyIndex accessKeyIndex;
	private final ServerConfiguration serverConfiguration;
	private final SessionCookie sessionCookie;

	/** Creates a new {@link #AuthenticationRequestHandler} instance that is associated with the given storage system. */
	public AuthenticationRequestHandler(GlobalStorageSystem storageSystem, int port, ServerConfiguration configuration, IMessageBroker messageBroker) throws StorageException {
		userIndex = storageSystem.openGlobalIndex(UserIndex.class);
		sessionIndex = storageSystem.openGlobalIndex(SessionIndex.class);
		accessKeyIndex = storageSystem.openGlobalIndex(AccessKeyIndex.class);

		sessionCookie = new SessionCookie(port, configuration.getInstanceName());
		serverConfiguration = configuration;

		// The listeners capture this instance's caches, so a message sent by any instance also
		// invalidates the caches here.
		registerMessageHandlers(messageBroker);
	}

	/** Registers message handlers for the various messages that can be sent to {@link IMessageBroker} */
	private void registerMessageHandlers(IMessageBroker messageBroker) {
		// The payload is split into lines because invalidateSessionCacheForUsers joins names with
		// "\n".
		messageBroker.registerListener(INVALIDATE_SESSION_CACHE_FOR_USERS_MESSAGE, usernames -> {
			synchronized (sessionCache) {
				List<String> userList = Arrays.asList(StringUtils.splitLines(usernames));
				Set<String> usersToInvalidate = new CaseInsensitiveStringSet(userList);
				sessionCache.entrySet()
						.removeIf(entry -> usersToInvalidate.contains(entry.getValue().getUsernameWithoutAccess()));
			}
		});
		// The token is also dropped from the pending extension marks. Otherwise a later response
		// could write a fresh expiration for a session just removed from the index.
		messageBroker.registerListener(INVALIDATE_SESSION_CACHE_FOR_TOKEN_MESSAGE, token -> {
			synchronized (sessionCache) {
				sessionCache.remove(token);
			}
			synchronized (sessionTokensMarkedForExpirationUpdate) {
				sessionTokensMarkedForExpirationUpdate.remove(token);
			}
		});
		// The payload is ignored. The whole cache is cleared because keys cannot be matched to a
		// changed key without the old value.
		messageBroker.registerListener(INVALIDATE_ACCESS_TOKEN_CACHE_MESSAGE, x -> {
			synchronized (accessKeyCache) {
				accessKeyCache.clear();
			}
		});
	}

	/**
	 * Authenticates the user the given request.
	 */
	public User authenticate(ContainerRequestContext requestContext, IMultiPartFormDataProvider multiPartFormDataProvider) {
		try {
			// Read once from a system property at class load. When it is set, every request acts
			// as the user "admin" and no credentials are checked.
			if (AUTHENTICATION_DISABLED) {
				return userIndex.getUser("admin");
			}

			// The Authorization header wins over the session cookie. A request carrying both is
			// authenticated by the header, and the CSRF check is skipped.
			User user = authenticateViaAuthHeader(requestContext);
			if (user != null) {
				return user;
			}


			return authenticateViaSessionCookie(requestContext, multiPartFormDataProvider);
		} catch (StorageException e) {
			// Storage failures surface as HTTP 500 instead of being treated as "not
			// authenticated".
			throw new InternalServerErrorException("Failed to authenticate user due to storage problems: " + e.getMessage(), e);
		}
	}

	/**
	 * Authenticate via the {@value HttpHeaders#AUTHORIZATION} header. This includes HTTP BASIC authentication with either username/password
	 * or username/API-key as well as Bearer authentication. If none of the two authentication methods work, null is returned.
	 */
	private User authenticateViaAuthHeader(ContainerRequestContext requestContext) throws StorageException {
		// HTML page requests are authenticated only through the cookie, even if an Authorization
		// header is present.
		if (HttpRequestUtils.isHtmlRequest(requestContext.getUriInfo().getPath())) {
			// For HTML request we expect authentication to be done by the cookie only.
			return null;
		}

		String authHeader = requestContext.getHeaderString("Authorization");
		Pair<String, String> basicAuthenticationCredentials = SecurityUtils.getBasicAuthenticationCredentials(authHeader);
		// Bearer is tried first. If it yields no user, the same basic credentials are checked as
		// an access key.
		User bearerUser = BearerAuthenticationHelper.INSTANCE.authenticate(authHeader, basicAuthenticationCredentials);
		if (bearerUser != null) {
			return bearerUser;
		}
		if (basicAuthenticationCredentials == null) {
			return null;
		}
		// The basic-auth secret is compared only against the stored access key, never against a
		// password.
		return authenticateViaAccessToken(basicAuthenticationCredentials.getFirst(), basicAuthenticationCredentials.getSecond());
	}

	/** Authenticate the user with the given personal access token */
	private User authenticateViaAccessToken(String username, String accessKey) throws StorageException {
		String cacheKey = username + ":" + accessKey;
		synchronized (accessKeyCache) {
			CachedUser cachedUser = accessKeyCache.get(cacheKey);
			// Entries that are no longer valid fall through to the index lookup and are replaced.
			if (cachedUser != null && cachedUser.isValid()) {
				return cachedUser.access();
			}
		}
		// The lock is released during storage lookups, so concurrent misses for the same key may
		// both look up and both put. The last put wins.
		String storedKey = accessKeyIndex.getAccessKey(username);
		if (storedKey == null || !storedKey.equals(accessKey)) {
			return null;
		}
		User user = userIndex.getUser(username);
		// Users with the deny-all authenticator are rejected and never cached.
		if (AuthenticationManager.isDenyAll(user)) {
			user = null;
		}

		if (user != null) {
			synchronized (accessKeyCache) {
				accessKeyCache.put(cacheKey, new CachedUser(user));
			}
		}
		return user;
	}

	/** Removes all entries from the access token cache on all instances */
	public static void clearAccessTokenCache(IMessageBroker messageBroker) {
		messageBroker.sendMessage(INVALIDATE_ACCESS_TOKEN_CACHE_MESSAGE, "unused");
	}

	/** Removes all entries denoted by the passed users from the session cache on all instances */
	public static void invalidateSessionCacheForUsers(List<String> usernames, IMessageBroker messageBroker) {
		messageBroker.sendMessage(INVALIDATE_SESSION_CACHE_FOR_USERS_MESSAGE, StringUtils.concat(usernames, "\n"));
	}

	/** Authenticate the user with the session cookie */
	private User authenticateViaSessionCookie(ContainerRequestContext requestContext, IMultiPartFormDataProvider multiPartFormDataProvider)
			throws StorageException {

		// May throw ForbiddenException when a session cookie is present but the CSRF check fails.
		String sessionToken = getSessionTokenAndValidateCsrfHeader(requestContext, multiPartFormDataProvider);
		if (sessionToken == null) {
			return null;
		}

		synchronized (sessionCache) {
			CachedUser cachedUser = sessionCache.get(sessionToken);
			if (cachedUser != null && cachedUser.isValid()) {
				return cachedUser.access();
			}
		}

		// The stored value is the expiry in epoch milliseconds, as written by createSessionCookie.
		Long validUntil = sessionIndex.getValue(sessionToken);
		long now = DateTimeUtils.millisNow();
		if (validUntil == null || validUntil < now) {
			return null;
		}
		User user = determineUserFromSessionToken(sessionToken, userIndex);
		if (user == null) {
			return null;
		}

		// Marks the session for extension once less than one hour (3,600,000 ms) is left. With the
		// 8-hour default this happens after about 7 hours. The check runs only on cache misses.
		if (validUntil < now + SESSION_EXPIRATION_UPDATE_TIME) {
			synchronized (sessionTokensMarkedForExpirationUpdate) {
				sessionTokensMarkedForExpirationUpdate.add(sessionToken);
			}
		}

		synchronized (sessionCache) {
			sessionCache.put(sessionToken, new CachedUser(user));
		}
		return user;
	}

	/**
	 * Determines the user belonging to the given session token. Sessions
	 * created by a Bearer login yield an administrative user.
	 */
	private static User determineUserFromSessionToken(String sessionToken, UserIndex userIndex)
			throws StorageException {
		// Tokens are built as username:random##suffix, so the first part of the split is the
		// username.
		String username = SecurityUtils.splitUsernameAndPassword(sessionToken).getFirst();
		// Sessions created by a Bearer login end with this suffix. They get an admin user built on
		// the fly instead of one read from the user index.
		if (sessionToken.endsWith(BearerAuthenticationHelper.BEARER_SESSION_SUFFIX)) {
			return BearerAuthenticationHelper.createAdminUser(username);
		}
		return userIndex.getUser(username);
	}

	/** Returns the CSRF token for the given request in case there is a valid session */
	public String getCsrfToken(ContainerRequestContext requestContext) {
		Optional<Cookie> cookie = Optional
				.ofNullable(requestContext.getCookies().get(sessionCookie.getSessionCookieName()));
		// The client echoes this cookie string as CSRF token, and containsValidSessionToken
		// matches its parts. Returns an empty string when there is no session cookie.
		return cookie.map(Cookie::toString).orElse("");
	}

	/** Fetches the session token of the current request and validates the CSRF tokens */
	private String getSessionTokenAndValidateCsrfHeader(ContainerRequestContext requestContext,
														IMultiPartFormDataProvider multiPartFormDataProvider) {
		String sessionToken = getSessionCookieValue(requestContext);
		if (sessionToken == null) {
			// No login cookie => No need to check for CSRF header
			return null;
		}

		boolean csrfHeaderMatchesSessionToken = containsValidSessionToken(
				requestContext.getHeaderString(CSRF_HEADER_NAME), sessionToken);

		// The multipart form field is consulted only if the header did not match and a multipart
		// provider exists.
		boolean formParamMatchesSessionToken = !csrfHeaderMatchesSessionToken
				&& multiPartFormDataProvider != null
				&& containsValidSessionToken(
				multiPartFormDataProvider.getParameter(MULTIPART_CSRF_TOKEN).orElse(null),
				sessionToken);

		// GET, HEAD and OPTIONS pass without a CSRF token. Any other method with a session cookie
		// but no matching token gets 403.
		if (!METHODS_TO_IGNORE.contains(requestContext.getMethod())
				&& (!csrfHeaderMatchesSessionToken && !formParamMatchesSessionToken)) {
			throw new ForbiddenException(CSRF_HEADER_NAME + " header is missing for "
					+ requestContext.getMethod() + " " + requestContext.getUriInfo().getPath()
					+ " with session based authentication!");
		}
		return sessionToken;
	}

	/**
	 * Returns whether the combination of session token and CSRF token
	 * corresponds to a valid session.
	 */
	private boolean containsValidSessionToken(String csrfToken, String sessionToken) {
		// Null or empty tokens never match.
		if (StringUtils.isEmpty(csrfToken)) {
			return false;
		}

		String expectedSessionCookie = sessionCookie.getSessionCookieName() + "=" + sessionToken;
		// The token is split like a Cookie header. For cookie name s and token abc, "x=1; s=abc"
		// matches because one part equals "s=abc".
		List<String> cookieStrings = Arrays.asList(csrfToken.split(";\\s*"));
		return cookieStrings.contains(expectedSessionCookie);
	}

	/**
	 * Creates and adds a new session cookie for the provided user, and returns the string for the cookie
	 */
	private String createSessionCookie(User user,
									   MultivaluedMap<String, String> requestHeaders,
									   ServerConfiguration serverConfiguration,
									   SessionIndex sessionIndex,
									   Duration sessionCookieMaxAge,
									   String sessionCookieSuffix) throws StorageException {
		/*
		 * To prevent session hijacking, we have to create a random token which
		 * is given back to the user on every connection. Besides the basic
		 * authentication, this session token is required to authenticate users.
		 */
		String token = user.getUsername() + ":" + SecurityUtils.getRandomString(32) + "##" + StringUtils.emptyIfNull(sessionCookieSuffix);
		// Stores the absolute expiry in milliseconds. This is the value
		// authenticateViaSessionCookie compares against the current time.
		sessionIndex.setValue(token, DateTimeUtils.millisNow() + sessionCookieMaxAge.toMillis());
		// The cookie max-age is given in seconds: 8 hours is 28800, 30 days is 2592000.
		return sessionCookie.createSessionCookie(requestHeaders, serverConfiguration, token, sessionCookieMaxAge.getSeconds());
	}

	/**
	 * Creates and adds a new session cookie for the provided user to the
	 * provided result builder.
	 */
	public Response createSessionCookieHeader(User user, Response.ResponseBuilder responseBuilder, HttpHeaders requestHeaders,
											  ServerConfiguration serverConfiguration, SessionIndex sessionIndex,
											  boolean stayLoggedIn) throws StorageException {
		Duration sessionCookieMaxAge = DEFAULT_EXPIRATION_DURATION;
		if (stayLoggedIn) {
			sessionCookieMaxAge = STAY_LOGGED_DURATION;
		}
		return createSessionCookieHeader(user, responseBuilder, requestHeaders.getRequestHeaders(), serverConfiguration,
				sessionIndex, sessionCookieMaxAge, null);
	}

	/**
	 * Creates and adds a new session cookie for the provided user to the
	 * provided result builder.
	 */
	public Response createSessionCookieHeader(User user, Response.ResponseBuilder responseBuilder,
											  MultivaluedMap<String, String> requestHeaders,
											  ServerConfiguration serverConfiguration,
											  SessionIndex sessionIndex, Duration sessionCookieMaxAge, String sessionSuffix) throws StorageException {
		String sessionCookie = createSessionCookie(user, requestHeaders, serverConfiguration, sessionIndex,
				sessionCookieMaxAge, sessionSuffix);
		return responseBuilder.header(HttpHeaders.SET_COOKIE, sessionCookie).build();
	}

	/**
	 * Creates the adds removal of session cookie to the provided result
	 * builder.
	 */
	public void removeSessionCookie(ContainerRequestContext requestContext, Response.ResponseBuilder result, HttpHeaders requestHeaders,
									SessionIndex sessionIndex, IMessageBroker messageBroker) throws StorageException {
		String token = getSessionCookieValue(requestContext);
		if (token != null) {
			// The token is removed from the index and the removal is broadcast. Without the
			// broadcast, other instances could keep authenticating from their session caches.
			sessionIndex.removeValue(token);
			messageBroker.sendMessage(INVALIDATE_SESSION_CACHE_FOR_TOKEN_MESSAGE, token);
		}
		// A removal cookie is sent even when the request carried no session cookie.
		result.header(HttpHeaders.SET_COOKIE,
				sessionCookie.createSessionRemovalCookie(requestHeaders.getRequestHeaders(), serverConfiguration));
	}

	/** Checks whether the given request has a valid session cookie. */
	public boolean hasValidSessionCookie(ContainerRequestContext requestContext, SessionIndex sessionIndex) throws StorageException {
		return getSessionCookieExpiration(requestContext, sessionIndex).filter(expiration -> expiration.isAfter(DateTimeUtils.now())).isPresent();
	}

	/** Returns session expiration date if the given request has a valid session cookie. */
	public Optional<Instant> getSessionCookieExpiration(ContainerRequestContext requestContext, SessionIndex sessionIndex) throws StorageException {
		String token = getSessionCookieValue(requestContext);
		if (token == null) {
			return Optional.empty();
		}
		// Null when the index has no entry for the token. This method does not check whether the
		// expiry lies in the past.
		return Optional.ofNullable(sessionIndex.getValue(token)).map(Instant::ofEpochMilli);
	}

	/**
	 * Tries to update the expiration time of the session that triggered the current request. Does nothing if the current
	 * request did not use session based authentication or if the expiration update is not necessary
	 * ({@link #SESSION_EXPIRATION_UPDATE_TIME}).
	 */
	public void updateSessionExpiration(ContainerRequestContext requestContext,
			ContainerResponseContext result) throws StorageException {
		String token = getSessionCookieValue(requestContext);
		if (token == null) {
			// No login cookie => No need for updated expiration time
			return;
		}

		boolean updateExpiration;
		synchronized (sessionTokensMarkedForExpirationUpdate) {
			// remove returns true only once per mark, so at most one response extends a marked
			// session.
			updateExpiration = sessionTokensMarkedForExpirationUpdate.remove(token);
			// in case a user logs in, but never makes a request again, the sessionTokensMarkedForExpirationUpdate will
			// keep growing over time. To prevent a memory leak we clear the set in case it exceeds a threshold.
			if (sessionTokensMarkedForExpirationUpdate.size() > MAXIMAL_SESSION_TOKENS_FOR_EXPIRATION) {
				// Clearing also drops the marks of active sessions. Those are marked again only
				// when a later lookup misses the session cache.
				sessionTokensMarkedForExpirationUpdate.clear();
			}
		}
		if (updateExpiration) {
			// The new expiry is always the default extension from now (8 hours unless overridden),
			// whatever max-age the session was created with.
			long newExpirationTime = DateTimeUtils.millisNow() + DEFAULT_EXTENSION_DURATION.toMillis();
			sessionIndex.setValue(token, newExpirationTime);

			String updatedCookie = sessionCookie.createSessionCookie(requestContext.getHeaders(), serverConfiguration, token, -1);
			result.getHeaders().add(HttpHeaders.SET_COOKIE, updatedCookie);
		}
	}

	/** Returns the given multipart parameters without the CSRF token parameter. */
	public static <T> PairList<String, T> filterOutCsrfToken(PairList<String, T> parameters) {
		PairList<String, T> result = new PairList<>();
		parameters.forEach((name, value) -> {
			if (!MULTIPART_CSRF_TOKEN.equals(name)) {
				result.add(name, value);
			}
		});
		return result;
	}

	/** Fetches the session cookie of the current request if there is one */
	private String getSessionCookieValue(ContainerRequestContext requestContext) {
		Optional<Cookie> cookie = Optional
				.ofNullable(requestContext.getCookies().get(sessionCookie.getSessionCookieName()));
		// Null when the request has no session cookie.
		return cookie.map(Cookie::getValue).orElse(null);
	}
}
