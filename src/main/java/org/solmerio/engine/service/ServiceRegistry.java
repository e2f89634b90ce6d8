package org.solmerio.engine.service;

import com.melnevo.commons.annotation.ClassIndexUtils;

import java.util.EnumMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.service.core.ISolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.MelnevoServiceCriticalEvent;
import org.solmerio.engine.service.doc.MelnevoServiceCriticalEvents;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Registers all services available in this Jar.
 */
public class ServiceRegistry {

	/** The logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The singleton instance. */
	private static final ServiceRegistry INSTANCE = new ServiceRegistry();

	/** Services that are registered globally */
	private final PairList<String, Class<? extends ISolmeRioService>> globalServices = new PairList<>();

	/** Services that are registered for each project */
	private final PairList<String, Class<? extends ISolmeRioService>> projectServices = new PairList<>();

	/**
	 * Services that have the annotation {@link MelnevoServiceCriticalEvent}.
	 * They can be queried and restricted to certain HTTP request methods.
	 */
	private final Map<EHttpMethod, PairList<Class<? extends ISolmeRioService>, String>> criticalEventServices = new EnumMap<EHttpMethod, PairList<Class<? extends ISolmeRioService>, String>>(
			EHttpMethod.class) {

		// EnumMap is serializable, so this anonymous subclass declares its own serialVersionUID.
		private static final long serialVersionUID = 1L;

		{
			// All four methods get a list up front so insertService can call get(...).add without
			// a null check; a method not put here has no list and get returns null for it.
			put(EHttpMethod.GET, new PairList<Class<? extends ISolmeRioService>, String>());
			put(EHttpMethod.PUT, new PairList<Class<? extends ISolmeRioService>, String>());
			put(EHttpMethod.POST, new PairList<Class<? extends ISolmeRioService>, String>());
			put(EHttpMethod.DELETE, new PairList<Class<? extends ISolmeRioService>, String>());
		}
	};

	/** Private constructor for singleton pattern. */
	private ServiceRegistry() {
		// Do nothing
	}

	/** Returns the singleton instance. */
	public static ServiceRegistry getInstance() {
		return INSTANCE;
	}

	/** Register service */
	private void registerService(Class<? extends ISolmeRioService> serviceClass) {
		ASolmeRioService annotation = serviceClass.getAnnotation(ASolmeRioService.class);

		CCSMAssert.isNotNull(annotation, "Service class " + serviceClass.getName() + " does not implement the "
				+ ASolmeRioService.class.getName() + " interface.");

		// A class may name several scopes. Each scope list is checked on its own, but the
		// critical-event map is shared, so a class with both scopes adds its events once per
		// scope.
		for (ESolmeRioServiceScope scope : annotation.scopes()) {
			switch (scope) {
			case PROJECT:
				insertService(annotation.id(), serviceClass, projectServices, criticalEventServices);
				break;
			case GLOBAL:
				insertService(annotation.id(), serviceClass, globalServices, criticalEventServices);
				break;
			default:
				// This branch is reached only by a scope value not handled above.
				CCSMAssert.fail("New unhandled service scope!");
				break;
			}
		}
	}

	/** Insert a service into a list. */
	private static synchronized void insertService(String prefix, Class<? extends ISolmeRioService> serviceClass,
			PairList<String, Class<? extends ISolmeRioService>> services,
			Map<EHttpMethod, PairList<Class<? extends ISolmeRioService>, String>> criticalEventServices) {

		// Ignore a duplicate registration of the same service
		for (int i = 0; i < services.size(); i++) {
			// This is an identity check, and it comes before the prefix check, so registering the
			// same class again changes nothing.
			if (services.getSecond(i) == serviceClass) {
				return;
			}

			String otherPrefix = services.getFirst(i);
			// Lookup returns the first matching prefix, so overlapping prefixes such as "a" and
			// "ab" would make the result depend on registration order. Any pair where one starts
			// with the other is rejected, equal prefixes included.
			if (prefix.startsWith(otherPrefix) || otherPrefix.startsWith(prefix)) {
				CCSMAssert.fail(
						"Services are misconfigured. Had colliding service prefixes: " + prefix + " and " + otherPrefix
								+ ".");
			}
		}

		services.add(prefix, serviceClass);

		// Add to critical events map
		MelnevoServiceCriticalEvent criticalEvent = serviceClass.getAnnotation(MelnevoServiceCriticalEvent.class);
		if (criticalEvent != null) {
			// When the single annotation is present, the list form is not read.
			criticalEventServices.get(criticalEvent.method()).add(serviceClass, criticalEvent.message());
		} else {
			MelnevoServiceCriticalEvents multipleCriticalEvents = serviceClass
					.getAnnotation(MelnevoServiceCriticalEvents.class);
			if (multipleCriticalEvents != null) {
				MelnevoServiceCriticalEvent[] criticalEventList = multipleCriticalEvents.value();
				for (MelnevoServiceCriticalEvent element : criticalEventList) {
					criticalEventServices.get(element.method()).add(serviceClass, element.message());
				}
			}
		}
	}

	/** Returns the global service whose prefix the target starts with, or null. */
	public Pair<String, Class<? extends ISolmeRioService>> findGlobalService(String target) {
		return findService(target, globalServices);
	}

	/** Returns the project service whose prefix the target starts with, or null. */
	public Pair<String, Class<? extends ISolmeRioService>> findProjectService(String target) {
		return findService(target, projectServices);
	}

	/** Returns the first service whose prefix the target starts with, or null. */
	private static Pair<String, Class<? extends ISolmeRioService>> findService(String target,
			PairList<String, Class<? extends ISolmeRioService>> services) {
		for (int i = 0; i < services.size(); i++) {
			// The prefix rule in insertService allows at most one match, so the first match is the
			// only one.
			if (target.startsWith(services.getFirst(i))) {
				return new Pair<String, Class<? extends ISolmeRioService>>(services.getFirst(i), services.getSecond(i));
			}
		}
		return null;
	}

	/** Returns all global services. */
	public PairList<String, Class<? extends ISolmeRioService>> getGlobalServices() {
		return new PairList<>(globalServices);
	}

	/** Returns all project services. */
	public PairList<String, Class<? extends ISolmeRioService>> getProjectServices() {
		return new PairList<>(projectServices);
	}

	/**
	 * Searches all classes that have the {@link ASolmeRioService} annotation and
	 * registers them. Also populates the prefix map.
	 *
	 * @throws AssertionError
	 *             If the annotated class does not implement the
	 *             {@link ISolmeRioService} interface.
	 */
	public void findAndRegisterServices() throws AssertionError {
		LOGGER.debug("Searching for services");
		Iterable<Class<?>> solmeRioServiceClasses = ClassIndexUtils.getAnnotated(ASolmeRioService.class);
		for (Class<?> serviceClass : solmeRioServiceClasses) {
			// This check is what makes the unchecked cast in the registerService call valid.
			if (!ISolmeRioService.class.isAssignableFrom(serviceClass)) {
				CCSMAssert.fail(serviceClass.getName() + " is annotated with " + ASolmeRioService.class.getSimpleName()
						+ ", but does not implement " + ISolmeRioService.class.getSimpleName() + "!");
			}

			LOGGER.debug("Registering service: " + serviceClass);
			registerService((Class<? extends ISolmeRioService>) serviceClass);
		}
	}

	/** Returns all services that want to be notified on critical events */
	public Map<EHttpMethod, PairList<Class<? extends ISolmeRioService>, String>> getCriticalEventServices() {
		// This returns the live map, so changes made by callers change the registry.
		return criticalEventServices;
	}

}
