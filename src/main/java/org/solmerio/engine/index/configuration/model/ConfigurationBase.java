package org.solmerio.engine.index.configuration.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.jira_connector.JiraIssueUpdateConfiguration;
import org.solmerio.engine.index.configuration.model.jira_connector.JiraIssueUpdateConfigurationOptionDescriptor;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Base class for exposable configurations. This class provides methods that can
 * auto-expose fields annotated with {@link ConfigExposed} and
 * {@link MetricDescriptor}.
 */
@ExportToTypeScript
public abstract class ConfigurationBase {

	/** Hint for users that comment lines are ignored. */
	protected static final String COMMENTS_TOOLTIP = "\nLines starting with \'##\' are ignored.";

	/** Reminder for users about escaping in regular expressions. */
	protected static final String ESCAPE_IN_JAVA_REGEX_HINT = "\nMake sure to escape reserved characters "
			+ "like \'(\', \')\' or \'.\' as well as commas properly with the escape character \'\\\'. ";

	/** The set of all configuration options. */
	@JsonIgnore
	private final Set<ConfigOptionDescriptorBase> allOptions = new HashSet<>();

	/** The visible configuration options. */
	@JsonProperty(value = "options")
	private final ArrayList<ConfigOptionDescriptorBase> visibleOptions = new ArrayList<>();

	/** The hidden options. */
	@JsonIgnore
	private final Set<String> hiddenOptions = new HashSet<>();

	/** Descriptor of all provided metrics. */
	@JsonProperty(value = "metrics")
	private final List<MetricDescriptor> metrics = new ArrayList<>();

	/** Descriptor of all provided findings. */
	@JsonProperty(value = "findings")
	private final List<FindingDescriptor> findings = new ArrayList<>();

	/**
	 * Lookup connecting name of fields to instances of
	 * {@link ConfigOptionDescriptorBase}s by {@link #autoExpose()}.
	 */
	@JsonProperty(value = "optionLookup")
	private final Map<String, ConfigOptionDescriptorBase> optionLookup = new HashMap<>();

	/** Returns an immutable list of all visible options. */
	public UnmodifiableList<ConfigOptionDescriptorBase> getVisibleOptions() {
		// The view reflects later additions; callers cannot modify the list through it.
		return CollectionUtils.asUnmodifiable(visibleOptions);
	}

	/** Returns an immutable set of all, even hidden, options. */
	public UnmodifiableSet<ConfigOptionDescriptorBase> getAllOptions() {
		return CollectionUtils.asUnmodifiable(allOptions);
	}

	/** Returns an immutable list of all provided metrics. */
	public UnmodifiableList<MetricDescriptor> getProvidedMetrics() {
		return CollectionUtils.asUnmodifiable(metrics);
	}

	/** Returns an immutable list of all provided findings. */
	public UnmodifiableList<FindingDescriptor> getProvidedFindings() {
		return CollectionUtils.asUnmodifiable(findings);
	}

	/** Adds an option. */
	protected void addOption(ConfigOptionDescriptorBase option) {
		// Fails the assertion if this descriptor was already registered with any configuration, so
		// one instance cannot be added twice or shared.
		option.setConfiguration(this);

		// Overwrite any option of the same name. This can be useful in extended options.
		boolean overwritten = false;
		// Matching is by name and only among visible options. The first match is replaced in
		// place, so a subclass option keeps the position of the inherited one.
		for (int i = 0; i < visibleOptions.size(); i++) {
			if (visibleOptions.get(i).getName().equals(option.getName())) {
				allOptions.remove(visibleOptions.set(i, option));
				overwritten = true;
				break;
			}
		}
		allOptions.add(option);
		// Only a name not already visible is appended to the visible list.
		if (!overwritten) {
			visibleOptions.add(option);
		}
	}

	/** Adds a metric descriptor. */
	protected void addMetricDescriptor(MetricDescriptor metric) {
		metric.setConfiguration(this);
		metrics.add(metric);
	}

	/** Adds a finding descriptor. */
	protected void addFindingDescriptor(FindingDescriptor finding) {
		finding.setConfiguration(this);
		findings.add(finding);
	}

	/** Initializes the configuration. */
	public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		// Default implementation, overwrite if there is something to init.
	}

	/** Configure the project. */
	public abstract void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException;

	/**
	 * Use this method to auto expose all @{@link ConfigExposed}-annotated fields of
	 * the configuration and its superclasses (except for
	 * {@link ConfigurationBase}). Annotated fields are automatically added via
	 * {@link #addOption(ConfigOptionDescriptorBase)} either in {@link #autoExpose()}
	 * or
	 * {@link #addMetricDescriptor(org.solmerio.engine.index.configuration.model.MetricDescriptor)}.
	 * Only visible options will be added to the {@link #visibleOptions} list.
	 */
	protected void autoExpose() {
		/*
		 * We have a stack of classes and fetch the most basic class first. This way we
		 * can ensure correct overwriting of inherited options. See addOption().
		 */
		Deque<Class<?>> classes = new ArrayDeque<Class<?>>();
		// Walks from the runtime class upwards. addFirst leaves the base-most class at the head.
		// For C extends B extends ConfigurationBase the deque is [B, C], so C's options replace
		// B's same-named ones.
		Class<?> clazz = getClass();
		// Stops before ConfigurationBase, so the bookkeeping collections declared here are never
		// treated as options.
		while (clazz != null && clazz != Object.class && clazz != ConfigurationBase.class) {
			classes.addFirst(clazz);
			clazz = clazz.getSuperclass();
		}
		classes.forEach(this::autoExpose);
	}

	private void autoExpose(Class<?> clazz) {
		// Only this class's own fields; inherited ones are handled by the separate pass per
		// superclass.
		for (Field field : clazz.getDeclaredFields()) {
			try {
				Class<?> type = field.getType();
				// Required to read private and protected fields of subclasses.
				field.setAccessible(true);

				// Matched by exact declared type and needs no annotation. Subtypes of the
				// descriptor classes fall through to the annotation check.
				if (type == MetricDescriptor.class) {
					addMetricDescriptor((MetricDescriptor) field.get(this));
				} else if (type == FindingDescriptor.class) {
					addFindingDescriptor((FindingDescriptor) field.get(this));
				} else if (field.isAnnotationPresent(ConfigExposed.class)) {
					ConfigExposed annotation = field.getAnnotation(ConfigExposed.class);
					ConfigOptionDescriptorBase optionDescriptor = wrapOptionField(field, annotation);
					// Keyed by the Java field name, not the option name, and filled even for
					// hidden options, so getOptionForField also finds those.
					optionLookup.put(field.getName(), optionDescriptor);

					// Only names hidden before autoExpose are kept out here. Options hidden later
					// are removed from the visible list by hideOption.
					if (!hiddenOptions.contains(optionDescriptor.getName())) {
						addOption(optionDescriptor);
					}
				}
			} catch (IllegalArgumentException | IllegalAccessException e) {
				// Reflection failures are reported as assertion failures, not as configuration
				// errors.
				CCSMAssert.fail("Error processing field " + field + ": " + e.getMessage());
			}
		}
	}

	/**
	 * Exact types are tested before the List, Set and Enum assignability checks, so those three
	 * act only as fallbacks. Primitive and boxed types map to the same descriptor.
	 */
	private static ConfigOptionDescriptorBase wrapOptionField(Field field, ConfigExposed annotation) {
		Class<?> type = field.getType();
		if (type == Boolean.class || type == Boolean.TYPE) {
			return new BooleanOptionDescriptor(annotation, field);
		} else if (type == Integer.class || type == Integer.TYPE) {
			return new NumberOptionDescriptor<>(annotation, field, Integer::valueOf);
		} else if (type == Long.class || type == Long.TYPE) {
			return new NumberOptionDescriptor<>(annotation, field, Long::valueOf);
		} else if (type == String.class) {
			return new StringOptionDescriptor(annotation, field);
		} else if (type == NumericThresholds.class) {
			return new NumericThresholdsOptionDescriptor(annotation, field);
		} else if (type == AccountCredentials.class) {
			return new AccountCredentialsOptionDescriptor(annotation, field);
		} else if (type == GitHubRepositoryConnectorUrl.class) {
			return new GitHubRepositoryConnectorOptionDescriptor(annotation, field);
		} else if (type == JiraIssueUpdateConfiguration.class) {
			return new JiraIssueUpdateConfigurationOptionDescriptor(annotation, field);
		} else if (type == PairList.class) {
			return wrapPairListField(field, annotation);
		} else if (type == SapSystemConnection.class) {
			return new SapSystemConnectionOptionDescriptor(annotation, field);
		} else if (type == JsonNode.class) {
			return new JsonOptionDescriptor(annotation, field);
		} else if (List.class.isAssignableFrom(type)) {
			return new StringListOptionDescriptor(annotation, field);
		} else if (Set.class.isAssignableFrom(type)) {
			return new StringSetOptionDescriptor(annotation, field);
		} else if (Enum.class.isAssignableFrom(type)) {
			return new EnumOptionDescriptor(annotation, field);
		}

		// An unsupported field type fails as soon as the class is exposed, not when the option is
		// used.
		throw new AssertionError("Unsupported option type: " + type);
	}

	private static ConfigOptionDescriptorBase wrapPairListField(Field field, ConfigExposed annotation)
			throws AssertionError {
		// A raw PairList field fails here because it has no type arguments.
		CCSMAssert.isInstanceOf(field.getGenericType(), ParameterizedType.class);
		ParameterizedType genericType = (ParameterizedType) field.getGenericType();
		Type[] typeParameters = genericType.getActualTypeArguments();

		CCSMAssert.isTrue(typeParameters.length == 2, "PairList takes two generic arguments!");
		// The key type must be exactly String; wildcards and other types fail the assertion.
		CCSMAssert.isTrue(typeParameters[0] == String.class,
				"Expected first generic parameter to be a string for field " + field.getName());

		if (typeParameters[1] == String.class) {
			return new StringValuePairListOptionDescriptor(annotation, field);
		} else if (typeParameters[1] == Boolean.class) {
			return new BooleanValuePairListOptionDescriptor(annotation, field);
		}

		throw new AssertionError("Unsupported type for second type parameter of PairList in: " + field);
	}

	/** Hides the option with the given name. */
	protected void hideOption(String name) {
		hiddenOptions.add(name);
		// The option stays in allOptions and optionLookup; only visibility changes.
		visibleOptions.removeIf(option -> option.getName().equals(name));
	}

	/** Hides all options not in the given set of exceptions. */
	protected void hideAllOptionsExcept(Set<String> exceptions) {
		// Iterates over a copy because hideOption removes entries from visibleOptions while the
		// stream runs.
		new ArrayList<>(visibleOptions).stream().map(ConfigurationItemBase::getName)
				.filter(Predicate.not(exceptions::contains)).forEach(this::hideOption);
	}

	/** Returns the option descriptor for the field with the given name. */
	public ConfigOptionDescriptorBase getOptionForField(String name) {
		ConfigOptionDescriptorBase option = optionLookup.get(name);
		// Unknown field names fail the assertion rather than returning null.
		CCSMAssert.isTrue(option != null, "Option not found for field " + name);
		return option;
	}

}
