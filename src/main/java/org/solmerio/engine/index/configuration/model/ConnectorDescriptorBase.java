package org.solmerio.engine.index.configuration.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.core.annotations.AnalysisStep;
import org.solmerio.engine.index.core.trigger.EAnalysisStepParameter;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for all connector descriptors. Subclasses must implement the
 * constructor properly. That is add all necessary options and call
 * {@link #autoExpose()}.
 */
public abstract class ConnectorDescriptorBase extends ConfigurationBase
		implements Comparable<ConnectorDescriptorBase> {

	/** Patter to check the validity of the connector identifier. */
	private static final Pattern CONNECTOR_IDENTIFIER_PATTERN = Pattern.compile("[a-zA-Z0-9_-]+");

	/** Type of this connector. */
	public final EConnectorType connectorType;

	/**
	 * Enum providing all the metadata for this connector.
	 */
	public final IConnectorEnum<?> connectorEnum;

	/** Look-up for options by name. */
	@JsonIgnore
	private final Map<String, ConfigOptionDescriptorBase> optionByName = new HashMap<>();

	/**
	 * Id of the project this connector is part of.
	 */
	private InternalProjectId projectId;

	/** Flag indicating whether this connector was already configured. */
	private boolean configured = false;

	/**
	 * Initialization flag.
	 */
	protected boolean initialized = false;

	/**
	 * Constructor.
	 *
	 * @param connectorEnum The enum used to describe this connector.
	 */
	protected ConnectorDescriptorBase(IConnectorEnum<?> connectorEnum, EConnectorType connectorType) {
		// No options are registered here; subclass constructors must add them and call autoExpose.
		this.connectorType = connectorType;
		this.connectorEnum = connectorEnum;
	}

	/** Exposes the readable connector name. */
	public String getName() {
		// The readable name also drives compareTo, so connectors are ordered by their display
		// name.
		return connectorEnum.getReadableName();
	}

	/** Exposes the connector type. */
	public EConnectorType getConnectorType() {
		return connectorType;
	}

	/** Exposes the connector description. */
	public String getDescription() {
		return connectorEnum.getDescription();
	}

	/** Exposes the connector long description. */
	public @Nullable String getLongDescription() {
		return connectorEnum.getLongDescription();
	}

	/** Exposes the connector website url. */
	public String getUrl() {
		return connectorEnum.getWebsiteUrl();
	}

	/** Exposes the connectors logo url. */
	public String getLogoUrl() {
		return connectorEnum.getLogoUrl();
	}

	/** Returns whether the current connector is marked as <i>beta</i> */
	public Boolean isBeta() {
		return connectorEnum.isBeta();
	}

	@Override
	protected void addOption(ConfigOptionDescriptorBase option) {
		// Keeps the name lookup in sync. When super replaces an option by name, the map entry is
		// replaced too.
		super.addOption(option);
		optionByName.put(option.getName(), option);
	}

	public ConfigOptionDescriptorBase getOptionByName(String name) {
		// Returns null for an unknown name, unlike getOptionForField, which asserts. It is keyed
		// by option name, not field name. Options hidden after being added stay reachable here.
		return optionByName.get(name);
	}

	/** This method should never be called. */
	@Override
	protected void addMetricDescriptor(MetricDescriptor metric) {
		// Because autoExpose routes MetricDescriptor fields here, a connector declaring such a
		// field fails during autoExpose.
		throw new UnsupportedOperationException("Connectors may not have metrics!");
	}

	/** This method should never be called. */
	@Override
	protected void addFindingDescriptor(FindingDescriptor finding) {
		throw new UnsupportedOperationException("Connectors may not have findings!");
	}

	@Override
	public int compareTo(ConnectorDescriptorBase otherDescriptor) {
		// Two different connectors with the same readable name compare as equal.
		return getName().compareTo(otherDescriptor.getName());
	}

	/** Method used to check whether a provided list is empty */
	protected void checkNotEmpty(List<String> list, String name) throws ProjectConfigurationException {
		if (list.isEmpty()) {
			throw new ProjectConfigurationException(
					"Error: list " + name + getFormattedErrorLocation() + " may not be empty!");
		}
	}

	/** Method used to check whether a provided string is empty */
	protected void checkNotEmpty(String value, String name) throws ProjectConfigurationException {
		if (StringUtils.isEmpty(value)) {
			throw new ProjectConfigurationException(
					"Error: value " + name + getFormattedErrorLocation() + " may not be empty!");
		}
	}

	/** Method used to check whether a provided number is negative */
	protected void checkNonNegative(double number, String name) throws ProjectConfigurationException {
		// Zero is accepted. NaN also passes, because NaN < 0 is false.
		if (number < 0) {
			throw new ProjectConfigurationException(
					"Error: value " + name + getFormattedErrorLocation() + " may not be negative!");
		}
	}

	/**
	 * Returns a nicely formatted suffix indicating the location of an error. Empty
	 * if {@link #getErrorLocation()} is empty.
	 */
	private String getFormattedErrorLocation() {
		String errorLocation = getErrorLocation();
		// The default null location and an empty one both yield no suffix.
		if (StringUtils.isEmpty(errorLocation)) {
			return "";
		}
		return " in " + errorLocation;
	}

	/** Returns a human-readable location hint for error messages. */
	protected String getErrorLocation() {
		// Default null means error messages carry no location; override to append " in
		// <location>".
		return null;
	}

	/**
	 * Validates the connector given the user configuration. See documentation in
	 * the implementing classes for details.
	 */
	public void validate() throws ConnectorValidationException {
		validateConnectorIdentifier();
	}

	/**
	 * Validates the connector identifier according to
	 * {@link #getConnectorIdentifier} and {@link #getConnectorIdentifierOptionName}
	 * methods.
	 */
	private void validateConnectorIdentifier() throws ConnectorValidationException {
		String connectorIdentifier = getConnectorIdentifier();
		// A missing identifier gets its own message. Otherwise only letters, digits, '_' and '-'
		// are allowed, so "repo_1-a" passes and "my repo" or "a.b" fails.
		if (StringUtils.isEmpty(connectorIdentifier)) {
			throw new ConnectorValidationException(String.format("%s must be present", getConnectorIdentifierOptionName()));
		} else if (!CONNECTOR_IDENTIFIER_PATTERN.matcher(connectorIdentifier).matches()) {
			throw new ConnectorValidationException(String.format(
					"%s may not be empty or contain invalid characters. Must match %s",
					getConnectorIdentifierOptionName(), CONNECTOR_IDENTIFIER_PATTERN.pattern()));
		}
	}

	/**
	 * Stores the configuration data of this connector. Must only be called on a
	 * configured connector.
	 */
	public final void storeConfigurationData(ProjectStorageSystem storageSystem) throws StorageException {
		// configured is set only after configureProjectInternal returned normally, so a failed
		// configuration cannot be stored.
		CCSMAssert.isTrue(configured, "Can not store connector configuration of a non-configured connector!");
		storeConfigurationDataInternal(storageSystem);
	}

	/**
	 * Implementation to store the configuration data of this connector. See
	 * {@link #storeConfigurationData} for details.
	 */
	protected abstract void storeConfigurationDataInternal(ProjectStorageSystem storageSystem) throws StorageException;

	/**
	 * Delete the configuration data of this connector if necessary.
	 *
	 * @param storageSystem The storage system of the project we want to delete the
	 *                      connector from.
	 * @param projectName   The name of the project.
	 */
	public abstract void deleteConfigurationData(ProjectStorageSystem storageSystem, String projectName)
			throws StorageException;

	/**
	 * Returns an identifier which allows discrimination between two connectors of
	 * the same type.
	 */
	public abstract String getConnectorIdentifier();

	/** Returns the technical name of the connector identifier option. */
	public abstract String getConnectorIdentifierOptionName();

	/**
	 * Returns the id of the project this connector is attached to or null if no
	 * such id was set.
	 */
	public InternalProjectId getProjectId() {
		return projectId;
	}

	/**
	 * Sets the project id for this connector.
	 *
	 * @param projectId the id of the project.
	 */
	public void setProjectId(InternalProjectId projectId) {
		this.projectId = projectId;
	}


	/**
	 * Checks whether the hint is present on the given connector trigger class.
	 */
	protected static void ensureSchedulingHintIsPresent(Class<?> trigger, EAnalysisStepParameter hint) {
		AnalysisStep schedulingHints = trigger.getAnnotation(AnalysisStep.class);

		// Fails both when the trigger class has no AnalysisStep annotation and when the hint is
		// missing from it.
		if (schedulingHints == null || Arrays.stream(schedulingHints.hints()).noneMatch(hint::equals)) {
			CCSMAssert.fail("Class \"%s\" should have the \"%s\" scheduling hint set!".formatted(trigger.getName(), hint));
		}
	}

	/**
	 * Initializes the connector and marks it as initialized.
	 */
	@Override
	public final void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		// Final so subclasses cannot skip setting the flag. initialized becomes true only if
		// initInternal throws nothing, so a failed init blocks configureProject.
		super.init(context);
		initInternal(context);
		initialized = true;
	}

	/**
	 * Implementation to initialize the connector. See {@link #init} for details.
	 */
	protected abstract void initInternal(ConfigurationInitializationContext context)
			throws ProjectConfigurationException;

	/**
	 * Configures the project. The connector must have been initialized before.
	 */
	@Override
	public final void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// init must have completed successfully before this.
		CCSMAssert.isTrue(initialized, "Can not configure uninitialized connector for a project.");
		configureProjectInternal(proxy);
		// Not set if configureProjectInternal throws, which keeps storeConfigurationData blocked.
		configured = true;
	}

	/**
	 * Inner implementation to configure the project. See {@link #configureProject}
	 * for details.
	 */
	protected abstract void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException;

	/** Returns {@code true} if the connector was configured for a project. */
	public boolean isConfigured() {
		return configured;
	}

}
