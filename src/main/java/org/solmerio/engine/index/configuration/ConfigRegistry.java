/*
 * Lazily builds one shared registry whose field initializers scan the classpath twice when it is
 * first requested. The first scan instantiates every concrete analysis contributor in reverse
 * class-name order. The second scan records the classes of connector descriptors annotated with
 * ConnectorDescriptor, keyed by name and filtered by feature toggles. Template creation then lets
 * each contributor add to a fresh template in list order, while connector descriptors are newly
 * instantiated from the stored classes on every request.
 */
package org.solmerio.engine.index.configuration;

import com.melnevo.commons.annotation.ClassIndexUtils;

import eu.galriro.check.framework.scanner.ELanguage;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptor;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableMap;

/**
 * Class managing configuration discovery.
 */
public class ConfigRegistry {

	/** Singleton instance */
	private static ConfigRegistry instance;

	/** Registry of available analysis contributors */
	private final List<IAnalysisContributor> analysisContributors = discoverAnalysisContributors();

	/** Registry of available connector descriptor classes */
	private final UnmodifiableMap<String, Class<? extends ConnectorDescriptorBase>> connectors = CollectionUtils
			.asUnmodifiable(discoverConnectors());

	/** Constructor. */
	private ConfigRegistry() {
		// currently does nothing: solely as private constructor
		// in order to support singleton pattern
	}

	/** Discovers all available connector descriptor types by classpath scanning. */
	private static Map<String, Class<? extends ConnectorDescriptorBase>> discoverConnectors() {
		// Stores classes rather than instances; each discovered descriptor is instantiated once
		// here only to read its name for the key.
		Map<String, Class<? extends ConnectorDescriptorBase>> connectors = new HashMap<>();

		Iterable<Class<?>> connectorDescriptorClasses = ClassIndexUtils.getAnnotated(ConnectorDescriptor.class);
		for (Class<?> clazz : connectorDescriptorClasses) {
			// An annotated class that does not extend the base type reaches the AssertionError
			// below, which aborts discovery and therefore construction of the singleton.
			if (ConnectorDescriptorBase.class.isAssignableFrom(clazz)) {
				Class<? extends ConnectorDescriptorBase> connectorDescriptorClass = clazz
						.asSubclass(ConnectorDescriptorBase.class);

				ConnectorDescriptor connectorDescriptorAnnotation = connectorDescriptorClass
						.getAnnotation(ConnectorDescriptor.class);
				// A descriptor is kept when its enabling toggle is NONE or on, and its disabling
				// toggle is NONE or off. For example, enabling NONE with a disabling toggle that
				// is on skips the class.
				if (((connectorDescriptorAnnotation.enabledByFeatureToggle() == EFeatureToggle.NONE)
						|| connectorDescriptorAnnotation.enabledByFeatureToggle().isEnabled())
						&& ((connectorDescriptorAnnotation.disabledByFeatureToggle() == EFeatureToggle.NONE)
								|| !connectorDescriptorAnnotation.disabledByFeatureToggle().isEnabled())) {

					ConnectorDescriptorBase connector = createConnectorDescriptor(
							connectorDescriptorClass.asSubclass(ConnectorDescriptorBase.class));
					CCSMAssert.isNotNull(connector);

					String name = connector.getName();

					// Names must be unique among the enabled descriptors only, because toggled-off
					// classes never reach this check.
					CCSMAssert.isFalse(connectors.containsKey(name), "Duplicate connector with name " + name);
					connectors.put(name, connectorDescriptorClass);
				}
			} else {
				throw new AssertionError("Expecting " + clazz + " to implement " + ConnectorDescriptorBase.class);
			}
		}

		return connectors;
	}

	/** Discovers all available analysis contributors by classpath scanning. */
	private static List<IAnalysisContributor> discoverAnalysisContributors() {
		List<IAnalysisContributor> analysisContributors = new ArrayList<>();
		List<Class<? extends IAnalysisContributor>> analysisContributorClasses = new ArrayList<>();

		for (Class<? extends IAnalysisContributor> analysisContributorClass : ClassIndexUtils
				.getConcreteSubclasses(IAnalysisContributor.class)) {
			analysisContributorClasses.add(analysisContributorClass);
		}

		// Sorting by fully qualified name, descending, gives a fixed contributor order regardless
		// of scan order. For example, org.b.Z comes before org.a.Y. This order is the order
		// contributors later add to templates.
		analysisContributorClasses
				.sort(Comparator.comparing((Class<? extends IAnalysisContributor> c) -> c.getName()).reversed());

		for (Class<? extends IAnalysisContributor> analysisContributorClass : analysisContributorClasses) {
			try {
				// No setAccessible call is made here, so each contributor needs an accessible
				// no-argument constructor. Any reflective failure becomes an AssertionError.
				analysisContributors.add(analysisContributorClass.getDeclaredConstructor().newInstance());
			} catch (ReflectiveOperationException e) {
				throw new AssertionError("Error instantiating analysis contributor: " + analysisContributorClass, e);
			}
		}
		return analysisContributors;
	}

	/** Returns the singleton instance. */
	public static synchronized ConfigRegistry getInstance() {
		// Synchronization ensures only one instance, and therefore only one pair of classpath
		// scans, is ever created.
		if (instance == null) {
			instance = new ConfigRegistry();
		}
		return instance;
	}

	/**
	 * Creates a connector descriptor instance by calling the default (parameterless) constructor.
	 */
	private static ConnectorDescriptorBase createConnectorDescriptor(
			Class<? extends ConnectorDescriptorBase> descriptorClass) {
		try {
			Constructor<? extends ConnectorDescriptorBase> constructor = descriptorClass.getDeclaredConstructor();
			// Unlike contributors, descriptors may keep non-public no-argument constructors.
			constructor.setAccessible(true);
			return constructor.newInstance();
		} catch (InstantiationException | IllegalAccessException | IllegalArgumentException
				| InvocationTargetException | NoSuchMethodException | SecurityException e) {
			CCSMAssert.fail("Construction of connector descriptor failed: " + e.getMessage());
			// Dead code
			return null;
		}
	}

	/** Creates a connector descriptor instance of specified type. */
	public ConnectorDescriptorBase createConnectorDescriptor(String name) {
		Class<? extends ConnectorDescriptorBase> connectorClass = connectors.get(name);

		// An unknown name, or one whose descriptor was filtered out by a toggle, yields null
		// rather than an exception, so callers must check the result.
		if (connectorClass == null) {
			return null;
		}

		// Returns a new instance on every call; nothing is cached.
		return createConnectorDescriptor(connectorClass);

	}

	/**
	 * Creates a configuration template for the given languages and analysis tools.
	 */
	public synchronized ConfigurationTemplate createConfigurationTemplate(Set<ELanguage> languages,
			Set<EAnalysisTool> tools, GlobalStorageSystem storageSystem) throws ProjectConfigurationException {
		ConfigurationTemplate configurationTemplate = new ConfigurationTemplate();
		// Scanned contributors run in sorted order, followed by any added later in the order they
		// were added.
		for (IAnalysisContributor contributor : analysisContributors) {
			contributor.contributeToTemplate(configurationTemplate, languages, tools, storageSystem);
		}
		// Empty groups are pruned only after all contributors have run, since a later contributor
		// may still fill a group.
		configurationTemplate.removeEmptyGroups();
		return configurationTemplate;
	}

	/**
	 * Adds the given analysis contributor, unless a contributor of the same class is registered
	 * already (e.g. found by classpath scanning).
	 */
	public synchronized void addContributor(IAnalysisContributor contributor) {
		// Duplicates are detected by exact runtime class, so a subclass of a registered
		// contributor is still appended.
		if (analysisContributors.stream().noneMatch(existing -> existing.getClass() == contributor.getClass())) {
			analysisContributors.add(contributor);
		}
	}

	/** Returns a list of analysis contributors. */
	public List<IAnalysisContributor> getAnalysisContributors() {
		// Returns a copy, so callers cannot change the registry's own list.
		return new ArrayList<>(analysisContributors);
	}

	/** Returns a sorted list of all connector descriptors. */
	public List<ConnectorDescriptorBase> createAllDescriptors() {
		List<ConnectorDescriptorBase> result = new ArrayList<>();
		// The map's value order is unspecified, which is why the result is sorted afterwards by
		// the descriptors' natural ordering.
		for (Class<? extends ConnectorDescriptorBase> descriptorClass : connectors.values()) {
			result.add(createConnectorDescriptor(descriptorClass));
		}
		Collections.sort(result);
		return result;
	}

}
