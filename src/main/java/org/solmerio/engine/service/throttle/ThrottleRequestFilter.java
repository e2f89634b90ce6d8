package org.solmerio.engine.service.throttle;

import jakarta.annotation.Priority;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.ext.Provider;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Request filter that can slow down individual requests by delaying their
 * processing.
 */
@Provider
@Priority(5000)
public class ThrottleRequestFilter implements ContainerRequestFilter {

	/** Path of this service. */
	public static final String THROTTLE_SERVICE_PATH = "api/debug/throttle";

	/**
	 * Property name under which the instance of this filter is registered
	 * within the context of ThrottleService calls. This is needed in order to
	 * manipulate the currently active throttle.
	 */
	public static final String THROTTLE_PROPERTY_NAME = ThrottleRequestFilter.class.getName() + "$propertyName";

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Lock for access to {@link #throttleConfiguration} */
	private final ReadWriteLock lock = new ReentrantReadWriteLock();

	/** The throttle configuration (pattern + throttling duration). */
	private final PairList<Pattern, Duration> throttleConfiguration = new PairList<>();

	/** {@inheritDoc} */
	@Override
	public void filter(ContainerRequestContext requestContext) throws IOException {

		// Exact match on the path relative to the application base. Storing this instance lets the
		// throttle service change the rules held by this filter.
		if (THROTTLE_SERVICE_PATH.equals(requestContext.getUriInfo().getPath())) {
			/*
			 * Since we are in the context of the ThrottleService, register this
			 * filter instance so that the service can manipulate the active
			 * throttle.
			 */
			requestContext.setProperty(THROTTLE_PROPERTY_NAME, this);
		}
		/*
		 * Note: since a PairList is not a threadsafe data structure, and even
		 * reading it could break stuff for multiple threads, we use a lock to
		 * synchronize access.
		 */
		throttleRequest(requestContext.getUriInfo().getRequestUri().toString());
	}

	/** Throttles the current thread according to the current configuration. */
	private void throttleRequest(String requestUri) {
		// Many requests may hold the read lock and sleep at the same time. addThrottle and
		// clearThrottle wait for every sleep in progress to end.
		lock.readLock().lock();
		try {
			for (Pair<Pattern, Duration> throttleCandidate : throttleConfiguration) {
				// matches() needs the whole pattern to match the full absolute URI, including
				// scheme, host and query.
				if (throttleCandidate.getFirst().matcher(requestUri).matches()) {
					Duration throttleDuration = throttleCandidate.getSecond();
					LOGGER.debug("Throttling request \"{}\" for {}", requestUri, throttleDuration);
					Thread.sleep(throttleDuration.toMillis());
					// Only the first matching rule applies, so the order of addThrottle calls sets
					// priority.
					break;
				}
			}
		} catch (InterruptedException e) {
			// An interrupt ends the delay early, and the request then continues unthrottled.
			LOGGER.info("Got interrupted while throttling request \"{}\", returning... ", requestUri);
			// Keep interrupt request alive.
			Thread.currentThread().interrupt();
		} finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * Adds a throttle. The first throttle whose pattern matches a request is
	 * applied.
	 */
	public void addThrottle(@NonNull Pattern uriPattern, @NonNull Duration throttlingDuration) {
		CCSMAssert.isNotNull(uriPattern, () -> String.format("Expected \"%s\" to be not null", "uriPattern"));
		CCSMAssert.isNotNull(throttlingDuration,
				() -> String.format("Expected \"%s\" to be not null", "throttlingDuration"));
		// Zero and negative durations are rejected, so every stored rule delays by a positive
		// amount.
		CCSMAssert.isFalse(throttlingDuration.isZero() || throttlingDuration.isNegative(),
				() -> String.format("Expected \"%s\" to be positive (was %s)", "throttlingDuration", throttlingDuration));

		lock.writeLock().lock();
		try {
			// New rules go at the end, so earlier rules keep precedence.
			throttleConfiguration.add(uriPattern, throttlingDuration);
		} finally {
			lock.writeLock().unlock();
		}
	}

	/** Clears any existing throttle, allowing unimpeded access. */
	public void clearThrottle() {
		lock.writeLock().lock();
		try {
			throttleConfiguration.clear();
		} finally {
			lock.writeLock().unlock();
		}
	}

}
