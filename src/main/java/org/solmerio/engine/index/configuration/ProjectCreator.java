/*
 * Creates or refreshes a stored project from a ProjectConfiguration. createOrUpdateProject
 * resolves an analysis profile, builds a configuration template from it, and lets connectors and
 * analysis configurations write into a ProjectCreationProxy. It then persists the project and its
 * configuration, sets a default branch name and may signal the scheduler. The profile, template,
 * proxy and adjustedConfigurationItems fields are filled during that call, and the helper methods
 * read them. Global options and quality indicator groups must mark their items as adjusted before
 * createAnalyses switches off everything left unmarked. A static, synchronized list of listeners
 * is shared by all instances and is notified on every create or refresh.
 */
package org.solmerio.engine.index.configuration;

import eu.galriro.check.framework.core.EFindingEnablement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.pattern.StringTransformation;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.accounts.IExternalCredentialsProvider;
import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectBranchingConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.BooleanOptionDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.MetricDescriptor;
import org.solmerio.engine.index.configuration.model.ToolConfigurationBase;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.trigger.AnalysisTrigger;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.repository.base.CommitTreeConnectorDescriptor;
import org.solmerio.engine.index.repository.coarse.CommitGranularityConfiguration;
import org.solmerio.engine.index.repository.committree.BranchRenamingCommitTreeFacade;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.function.ConsumerWithException;

/**
 * Class that creates the entities corresponding to a {@link ProjectConfiguration}.
 */
public class ProjectCreator {

	/** Logger instance */
	private static final Logger LOGGER = LogManager.getLogger();

	/** List of all creation listeners */
	private static final List<ConsumerWithException<ProjectConfiguration, ProjectConfigurationException>> CREATION_LISTENERS = new ArrayList<>();

	/** The index layer. */
	private final IndexLayer indexLayer;

	/** The user issuing the request. */
	private final Optional<String> username;

	/** The reason for the initialization. */
	private final ConfigurationInitializationContext.EInitializationReason initializationReason;

	/** The configuration template we work on. */
	private ConfigurationTemplate template;

	/** The currently selected profile. */
	private AnalysisProfile profile;

	/** The creation proxy to write the configured configuration items to. */
	private ProjectCreationProxy proxy;

	/** The set of configuration items that have been adjusted manually */
	private final Set<ConfigurationItemBase> adjustedConfigurationItems = new IdentityHashSet<>();

	/** Constructor. */
	public ProjectCreator(IndexLayer indexLayer, Optional<String> username,
			ConfigurationInitializationContext.EInitializationReason initializationReason) {
		// These three values stay fixed for the instance. The template, profile and proxy fields
		// are assigned on each create or refresh call, but adjustedConfigurationItems is never
		// cleared, so it keeps entries from earlier calls on the same instance.
		this.indexLayer = indexLayer;
		this.username = username;
		this.initializationReason = initializationReason;
	}

	/**
	 * Creates a project.
	 */
	public void createProject(ProjectConfiguration projectConfiguration)
			throws TriggerCompilationException, StorageException, ProjectConfigurationException {
		createProject(projectConfiguration, true);
	}

	/**
	 * Creates a project, optionally disabling tool validation.
	 */
	public void createProject(ProjectConfiguration projectConfiguration, boolean validateTools)
			throws TriggerCompilationException, StorageException, ProjectConfigurationException {
		// This two-flag form always validates the project and reloads triggers. Only tool
		// validation is left to the caller.
		createProject(projectConfiguration, true, true, validateTools);
	}

	/**
	 * Creates a project, validating its tools.
	 */
	public void createProject(ProjectConfiguration projectConfiguration, boolean validateProject, boolean reloadTriggers)
			throws TriggerCompilationException, StorageException, ProjectConfigurationException {
		createProject(projectConfiguration, validateProject, reloadTriggers, true);
	}

	/**
	 * Creates a project.
	 */
	public void createProject(ProjectConfiguration projectConfiguration, boolean validateProject, boolean reloadTriggers,
			boolean validateTools)
			throws TriggerCompilationException, StorageException, ProjectConfigurationException {
		// Passing false for assumeExisting makes this a fresh creation, so name and id checks run
		// and no previous state is loaded. Passing false for forceEmbeddedProfile means the
		// profile is resolved from the configuration.
		createOrUpdateProject(projectConfiguration, false, validateProject, reloadTriggers, false, validateTools);
	}

	/** Create or update a project. */
	private void createOrUpdateProject(ProjectConfiguration projectConfiguration, boolean assumeExisting,
			boolean validateProject, boolean reloadTriggers, boolean forceEmbeddedProfile, boolean validateTools)
			throws TriggerCompilationException, StorageException, ProjectConfigurationException {
		if (!assumeExisting) {
			// Only new projects are checked here. A refresh reuses an existing name and ids, which
			// would otherwise collide with themselves.
			ProjectConfigurationUtils.checkProjectNameAndIds(indexLayer, projectConfiguration);
		}

		GlobalStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();
		// A configuration without an internal id gets a newly created one. This id is then used
		// for the proxy and for opening the project storage below.
		InternalProjectId internalId = Optional.ofNullable(projectConfiguration.getInternalId())
				.orElseGet(InternalProjectId::create);
		// These stay null for a new project, and the proxy receives them as null.
		List<AnalysisTrigger> previousTriggers = null;
		ProjectConfiguration previousConfiguration = null;
		ProjectBranchingConfiguration previousBranchingConfiguration = null;
		if (assumeExisting) {
			ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(internalId);
			// The previous configuration, branching configuration and triggers are read before
			// anything is overwritten, so the proxy can compare old and new state.
			previousConfiguration = ProjectConfigurationUtils.getProjectConfiguration(projectStorageSystem, false);
			previousBranchingConfiguration = ProjectConfigurationUtils.loadPreviousBranchingConfiguration(projectStorageSystem);
			previousTriggers = ProjectConfigurationUtils.loadPreviousTriggers(globalStorageSystem,
					projectStorageSystem);
		}

		// This must run after the previous branching configuration is loaded, because an unchanged
		// configuration is swapped for the stored one to keep its start timestamps.
		setBranchingConfigurationStartTimestamps(projectConfiguration, previousBranchingConfiguration);

		if (forceEmbeddedProfile) {
			profile = projectConfiguration.getEmbeddedProfile();
		} else {
			profile = ProjectConfigurationUtils.determineAnalysisProfile(indexLayer, projectConfiguration);
		}

		// The template is built only for the profile's languages and tools, so every later option
		// or group lookup depends on this profile.
		template = ConfigRegistry.getInstance().createConfigurationTemplate(profile.getLanguages(), profile.getTools(),
				globalStorageSystem);

		InternalProjectId parentProjectId = null;
		if (projectConfiguration.getParentProjectId() != null) {
			// The parent is given by an external id and is resolved to the internal id that the
			// proxy needs.
			parentProjectId = indexLayer.resolveToInternalProjectId(projectConfiguration.getParentProjectId());
		}
		proxy = new ProjectCreationProxy(internalId, projectConfiguration.getExternalStorageProjectMappingId(),
				parentProjectId, profile.getLanguages(), projectConfiguration, previousConfiguration, previousTriggers);

		synchronized (CREATION_LISTENERS) {
			for (ConsumerWithException<ProjectConfiguration, ProjectConfigurationException> creationListener : CREATION_LISTENERS) {
				// Listeners run before any connector or analysis is configured and before anything
				// is persisted. A listener throwing ProjectConfigurationException therefore aborts
				// the whole call with nothing written. The lock is held during the callbacks, so
				// registration from other threads waits for them to finish.
				creationListener.accept(projectConfiguration);
			}
		}

		// Connectors are created before the analyses, and each configures the proxy in
		// createConnector. Duplicate identifiers or differing default branches throw even when
		// validateProject is false.
		List<ConnectorDescriptorBase> connectors = createConnectors(projectConfiguration.getConnectors(),
				new ConfigurationInitializationContext(username, indexLayer,
						(IExternalCredentialsProvider) globalStorageSystem.openGlobalIndex(ExternalCredentialsIndex.class),
						initializationReason),
				projectConfiguration, validateProject);

		// Analyses come first because they set the template option values.
		// applyQualityIndicatorOptions then overwrites options per indicator and hands the result
		// to the proxy.
		createAnalyses(globalStorageSystem, validateTools);
		applyQualityIndicatorOptions();
		// The consistency check runs before proxy.createProject, so a failure here stops the call
		// before the project is created or updated through the proxy.
		proxy.checkConsistency(globalStorageSystem);

		proxy.createProject(indexLayer, assumeExisting);
		// Storing the resolved profile in the configuration lets a later refresh with
		// forceEmbeddedProfile reuse exactly this profile.
		projectConfiguration.setEmbeddedProfile(profile);
		writeProjectConfiguration(projectConfiguration.withInternalParentId(indexLayer));

		ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(internalId);
		for (ConnectorDescriptorBase connector : connectors) {
			// The log text ties unconfigured connectors to failed validation. With validation
			// disabled, createConnector falls back to an uninitialized descriptor, which is
			// skipped here.
			if (!connector.isConfigured()) {
				LOGGER.warn(
						"Can not store configuration data of unconfigured connector {}. This is likely the case because the connector did not validate and thus could not be initialized.",
						connector.getName());
			} else {
				connector.storeConfigurationData(projectStorageSystem);
			}
		}

		try {
			// This runs after the connectors have stored their data, because the commit tree
			// indexes it opens are project indexes of the same storage system.
			setDefaultBranchName(connectors, projectStorageSystem, validateProject);
		} catch (ProjectConfigurationException e) {
			// Any exception reaching here was already rethrown by the per-connector check, so the
			// same rule decides again.
			rethrowIfValidationIsEnabled(validateProject, e);
		}

		if (reloadTriggers) {
			// The reload command uses the proxy's internal id, so reloading is only possible after
			// the proxy has been built above.
			reloadTriggers();
		}
	}

	/**
	 * Registers a creation listener that is called whenever a project configuration is used to create or update a
	 * project.
	 */
	public static void registerCreationListener(
			ConsumerWithException<ProjectConfiguration, ProjectConfigurationException> creationListener) {
		// The lock matches the one in createOrUpdateProject, so a listener added from another
		// thread is never added while the list is being iterated there.
		synchronized (CREATION_LISTENERS) {
			CREATION_LISTENERS.add(creationListener);
		}
	}

	/**
	 * Sets the start timestamps in the branching configuration. If the branching configuration did not change, the
	 * previous one (with its timestamps) is kept.
	 */
	private static void setBranchingConfigurationStartTimestamps(ProjectConfiguration projectConfiguration,
			ProjectBranchingConfiguration previousBranchingConfiguration) throws ProjectConfigurationException {
		if (projectConfiguration.getBranchingConfiguration() == null) {
			// Without a branching configuration there are no start dates to convert or keep.
			return;
		}

		if (previousBranchingConfiguration != null
				&& previousBranchingConfiguration.equals(projectConfiguration.getBranchingConfiguration())) {
			// equals decides whether the branching configuration changed. If it did not, the
			// stored instance replaces the new one so its existing timestamps survive.
			projectConfiguration.setBranchingConfiguration(previousBranchingConfiguration);
		} else {
			projectConfiguration.getBranchingConfiguration().storeStartDatesAsTimestamp();
		}
	}

	/** Sets the default branch name. */
	private static void setDefaultBranchName(List<ConnectorDescriptorBase> connectors,
			ProjectStorageSystem projectStorageSystem, boolean validateProject)
			throws ProjectConfigurationException, StorageException {
		boolean defaultBranchWasSet = false;
		boolean hadConnectorProblems = false;
		for (ConnectorDescriptorBase connector : connectors) {
			try {
				// The call comes before the OR, so every connector is processed even after one has
				// already set the branch. Each commit tree connector writes the commit descriptor
				// default in turn, and ensureSharedDefaultBranch has already ensured their
				// transformed names match.
				defaultBranchWasSet = setDefaultBranchName(projectStorageSystem, connector) || defaultBranchWasSet;
			} catch (ProjectConfigurationException e) {
				rethrowIfValidationIsEnabled(validateProject, e);
				// This is reached only when validation is off and the error is recoverable,
				// because rethrowIfValidationIsEnabled throws in every other case.
				hadConnectorProblems = true;
			}
		}

		if (!defaultBranchWasSet) {
			// For example, a project without commit tree connectors gets "default". A project
			// whose only commit tree connector failed, with validation off, gets
			// "default-with-connector-problems". If any connector succeeded, no fallback is
			// written.
			String fallbackDefaultBranchName = hadConnectorProblems ? "default-with-connector-problems" : "default";
			projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null)
					.setDefaultBranchName(fallbackDefaultBranchName);
		}
	}

	/** Sets the default branch name for the given connector. */
	private static boolean setDefaultBranchName(ProjectStorageSystem projectStorageSystem,
			ConnectorDescriptorBase connector) throws ProjectConfigurationException {
		if (connector instanceof CommitTreeConnectorDescriptor commitTreeConnectorDescriptor) {
			try {
				StringTransformation branchTransformation = commitTreeConnectorDescriptor.getBranchTransformation();
				BranchRenamingCommitTreeFacade branchRenamingFacade = new BranchRenamingCommitTreeFacade(
						branchTransformation,
						projectStorageSystem.openProjectIndex(CommitTreeIndex.class,
								commitTreeConnectorDescriptor.getCommitTreeName(), null));
				// The raw default branch name is stored in the connector's commit tree through the
				// renaming facade and persisted there.
				branchRenamingFacade.setDefaultBranchName(commitTreeConnectorDescriptor.getDefaultBranchName());
				branchRenamingFacade.persist();
				projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null)
						.setDefaultBranchName(
								branchRenamingFacade.renameBranch(branchRenamingFacade.getDefaultBranchName()));
				return true;
			} catch (SolmeRioException e) {
				throw new ProjectConfigurationException(
						"Error when trying to set the default branch name: " + e.getMessage(), e);
			}
		}

		// Connectors that are not commit tree connectors have no default branch. Returning false
		// lets the caller fall back to a generic name.
		return false;
	}

	/**
	 * Refreshes a project, resolving its analysis profile anew and validating its tools.
	 */
	public void refreshProject(ProjectConfiguration projectConfiguration, boolean validateProject,
			boolean reloadTriggers) throws StorageException, ProjectConfigurationException, TriggerCompilationException {
		// This refresh resolves the profile again instead of using the embedded one, and always
		// validates tools.
		refreshProject(projectConfiguration, validateProject, reloadTriggers, false, true);
	}

	/**
	 * Refreshes a project
	 */
	public void refreshProject(ProjectConfiguration projectConfiguration, boolean validateProject,
			boolean reloadTriggers, boolean forceEmbeddedProfile, boolean validateTools)
			throws StorageException, ProjectConfigurationException, TriggerCompilationException {
		// Passing true for assumeExisting skips the name and id checks and loads the previous
		// configuration, branching configuration and triggers for comparison.
		createOrUpdateProject(projectConfiguration, true, validateProject, reloadTriggers, forceEmbeddedProfile,
				validateTools);
	}

	/** Signals the scheduler that a reload is necessary. */
	private void reloadTriggers() {
		SchedulerCommunicator.sendReloadCommand(indexLayer.getMessageBroker(), proxy.getInternalId());
	}

	/** Create connectors. */
	private List<ConnectorDescriptorBase> createConnectors(List<ConnectorConfiguration> connectors,
			ConfigurationInitializationContext context, ProjectConfiguration projectConfiguration,
			boolean validateProject) throws ProjectConfigurationException {
		List<ConnectorDescriptorBase> result = new ArrayList<>();

		Set<String> defaultBranches = new HashSet<>();
		Set<String> identifiers = new HashSet<>();
		for (ConnectorConfiguration connector : connectors) {
			String identifier = connector.getIdentifier();
			// Null identifiers are not tracked, so any number of connectors may omit one. Set.add
			// returns false on a repeat, so identifiers "a", "b", "a" fail on the third connector.
			if (identifier != null && !identifiers.add(identifier)) {
				throw new ProjectConfigurationException("Duplicate identifier in connectors: " + identifier);
			}

			ConnectorDescriptorBase connectorDescriptor = createConnector(connector, context,
					projectConfiguration.getInternalId(), validateProject);
			result.add(connectorDescriptor);

			// Default branches are collected per connector and compared only after all connectors
			// are created, so the error lists every conflicting name.
			handleDefaultBranch(connectorDescriptor, defaultBranches);
		}

		ensureSharedDefaultBranch(defaultBranches);

		return result;
	}

	/** Handles default branches in the given connector. */
	private static void handleDefaultBranch(ConnectorDescriptorBase connectorDescriptor,
			Set<String> defaultBranches) {
		if (connectorDescriptor instanceof CommitTreeConnectorDescriptor commitTreeConnectorDescriptor) {
			String defaultBranchName = commitTreeConnectorDescriptor.getDefaultBranchName();
			StringTransformation branchTransformation = commitTreeConnectorDescriptor.getBranchTransformation();
			// Names are compared after the connector's branch transformation. Raw names that
			// differ but transform to the same string count as one default branch.
			defaultBranches.add(branchTransformation.apply(defaultBranchName));

			return;
		}

	}

	/** Create connector. */
	private ConnectorDescriptorBase createConnector(ConnectorConfiguration connector,
			ConfigurationInitializationContext context, InternalProjectId internalId, boolean validateProject)
			throws ProjectConfigurationException {
		ConnectorDescriptorBase connectorDescriptor;
		try {
			connectorDescriptor = ConnectorUtils.loadConnector(connector, context, internalId);
			if (validateProject) {
				// Validation is skipped when validateProject is false. The descriptor still
				// configures the proxy, and a failure there is also handled by the catch below.
				ConnectorUtils.validateConnector(connectorDescriptor);
			}
			connectorDescriptor.configureProject(proxy);
		} catch (ProjectConfigurationException e) {
			rethrowIfValidationIsEnabled(validateProject, e);
			// When the error is tolerated, an uninitialized descriptor still takes this
			// connector's place in the result, so later steps see every configured connector.
			connectorDescriptor = ConnectorUtils.loadConnectorUninitialized(connector, context, internalId);
		}

		return connectorDescriptor;
	}

	/**
	 * Verifies that all commit tree connectors use a single default branch in the given project.
	 *
	 * @throws ProjectConfigurationException
	 *             if inconsistent default branches are found.
	 */
	private static void ensureSharedDefaultBranch(Set<String> defaultBranches) throws ProjectConfigurationException {
		// An empty or single-element set passes. For example, {"main", "master"} fails, and the
		// message lists both names.
		if (defaultBranches.size() > 1) {
			throw new ProjectConfigurationException(
					"Since Melnevo offers a unified view of multiple repository connectors, their respective default branch settings "
							+ "need to be consistent over the scope of a single project. "
							+ "Resolve this error by using a single, consistent value for all default branches configured in your project. "
							+ "Please choose one of " + defaultBranches);
		}
	}

	/** Rethrow the given exception if the validation of the ProjectConfiguration is enabled. */
	private static void rethrowIfValidationIsEnabled(boolean validateProject, ProjectConfigurationException e)
			throws ProjectConfigurationException {
		// Unrecoverable errors are thrown even with validation disabled. Any other error is only
		// logged, and the caller continues with a fallback.
		if (validateProject || e instanceof UnrecoverableProjectConfigurationException) {
			throw e;
		}

		LOGGER.warn("Ignored validation error during project import. This may result in follow-up errors.", e);
	}

	/** Create analyses from the selected profile. */
	private void createAnalyses(GlobalStorageSystem globalStorageSystem, boolean validateTools)
			throws ProjectConfigurationException, StorageException {
		// Identity semantics keep distinct configuration objects apart even if they compare equal.
		// The same holds for adjustedConfigurationItems.
		Set<AnalysisConfigurationBase> selectedConfigurations = new IdentityHashSet<>();

		applyGlobalOptions(selectedConfigurations);
		// Both calls mark the items they set as adjusted and add their owning configurations to
		// the selection. They must finish before the loop below disables unadjusted items.
		applyQualityIndicators(selectedConfigurations);

		// The template turns the selected configurations into the list that is actually executed,
		// and only those are initialized and configured.
		List<AnalysisConfigurationBase> executedConfigurations = template
				.getExecutedConfigurations(selectedConfigurations);

		for (AnalysisConfigurationBase configuration : executedConfigurations) {
			// Items are reset before init and configureProject, so the configuration sees final
			// values. Only items set from the profile keep non-default values.
			disableUnchangedConfigItems(configuration);

			configuration.init(new ConfigurationInitializationContext(indexLayer,
					(IExternalCredentialsProvider) globalStorageSystem.openGlobalIndex(ExternalCredentialsIndex.class)));
			configuration.configureProject(proxy);
			if (validateTools) {
				if (configuration instanceof ToolConfigurationBase toolConfig) {
					// Tool validation applies only to tool configurations. Other analysis
					// configurations are configured without it.
					toolConfig.validateTools();
				}
			}
		}
	}

	/** Disables unchanged config items */
	private void disableUnchangedConfigItems(AnalysisConfigurationBase configuration)
			throws ProjectConfigurationException {
		for (ConfigOptionDescriptorBase option : configuration.getVisibleOptions()) {
			// Only boolean options are switched off. Other visible option types keep their
			// template values, as do options set by the profile, which are found in
			// adjustedConfigurationItems by identity.
			if ((option instanceof BooleanOptionDescriptor) && !adjustedConfigurationItems.contains(option)) {
				option.setValue(Boolean.toString(false));
			}
		}

		for (MetricDescriptor metric : configuration.getProvidedMetrics()) {
			if (!adjustedConfigurationItems.contains(metric)) {
				// Metrics not named by the profile are disabled. Their value is the string
				// "false", like the boolean options.
				metric.setValue(Boolean.toString(false));
			}
		}

		for (FindingDescriptor finding : configuration.getProvidedFindings()) {
			if (!adjustedConfigurationItems.contains(finding)) {
				// Findings not named by the profile are set to the name of the OFF enablement
				// constant.
				finding.setValue(EFindingEnablement.OFF.name());
			}
		}
	}

	/** Applies all global options from the profile */
	private void applyGlobalOptions(Set<AnalysisConfigurationBase> selectedConfigurations)
			throws ProjectConfigurationException {
		for (String optionName : profile.getOptionNames()) {
			ConfigOptionDescriptorBase globalOption = template.getGlobalOption(optionName);
			if (globalOption == null) {
				// The exception text includes a reflective multi-line dump of the template so the
				// available options can be seen.
				throw new ProjectConfigurationException(
						"Unknown global option " + optionName + ". Current state of the configuration template: "
								+ ToStringBuilder.reflectionToString(template, ToStringStyle.MULTI_LINE_STYLE));
			}
			adjustedConfigurationItems.add(globalOption);
			globalOption.setValue(profile.getOptionValue(optionName));

			// The assertion checks the owning configuration's type before the cast on the next
			// line.
			CCSMAssert.isInstanceOf(globalOption.getConfiguration(), AnalysisConfigurationBase.class);
			selectedConfigurations.add((AnalysisConfigurationBase) globalOption.getConfiguration());
		}
	}

	/** Applies all quality indicators from the profile */
	private void applyQualityIndicators(Set<AnalysisConfigurationBase> selectedConfigurations)
			throws ProjectConfigurationException {
		for (QualityIndicator indicator : profile.getQualityIndicators()) {
			if (indicator.getGroups().isEmpty()) {
				// Indicators without groups select no configurations here. Their own options are
				// applied later in applyQualityIndicatorOptions.
				continue;
			}

			addQualityIndicator(indicator, selectedConfigurations);
		}
	}

	/** Adds a quality indicator */
	private void addQualityIndicator(QualityIndicator indicator, Set<AnalysisConfigurationBase> selectedConfigurations)
			throws ProjectConfigurationException {
		for (AnalysisGroup group : indicator.getGroups()) {
			if (group.getOptionNames().isEmpty()) {
				// A group with no option names is skipped. An unknown group name is then not
				// reported, and the group's configurations are not selected.
				continue;
			}

			AnalysisGroupDescriptor groupDescriptor = template.getAnalysisGroup(group.getName());
			try {
				addGroup(group, groupDescriptor, indicator, selectedConfigurations);
			} catch (ProjectConfigurationException e) {
				// The message is prefixed with the group name. A missing item in group "g" is
				// reported as "Configuration error in analysis group 'g': Unknown configuration
				// item ...".
				throw new ProjectConfigurationException(
						"Configuration error in analysis group '" + group.getName() + "': " + e.getMessage(), e);
			}
		}
	}

	/** Adds a group of an indicator */
	private void addGroup(AnalysisGroup group, AnalysisGroupDescriptor groupDescriptor,
			QualityIndicator indicator, Set<AnalysisConfigurationBase> selectedConfigurations)
			throws ProjectConfigurationException {
		// A null descriptor means the template, built from the profile's languages and tools, has
		// no group of that name.
		if (groupDescriptor == null) {
			throw new ProjectConfigurationException(
					"Unknown fragment " + group.getName() + " for indicator " + indicator.getName());
		}

		for (String optionName : group.getOptionNames()) {
			ConfigurationItemBase configItem = groupDescriptor.getConfigurationItem(optionName);

			if (configItem == null) {
				throw new ProjectConfigurationException("Unknown configuration item '" + optionName
						+ "' for group '" + group.getName() + "' in indicator " + indicator.getName());
			}

			if (configItem instanceof FindingDescriptor findingDescriptor) {
				// Findings selected through a group are tagged with the indicator and group names.
				findingDescriptor.setMappedCategoryAndGroup(indicator.getName(), group.getName());
			}

			// Items are marked as adjusted before their value is set, so
			// disableUnchangedConfigItems later leaves the value alone.
			adjustedConfigurationItems.add(configItem);
			configItem.setValue(group.getOptionValue(optionName));
		}

		// Only configurations the group references for the profile's tools are selected. The tool
		// list is passed so the group can filter by it.
		selectedConfigurations.addAll(groupDescriptor.getReferencedConfigurations(profile.getTools()));
	}

	/** Applies all options specified in quality indicators */
	private void applyQualityIndicatorOptions() throws ProjectConfigurationException {
		for (QualityIndicator indicator : profile.getQualityIndicators()) {
			// Indicators are processed one after another on the same template objects, so each one
			// resets and then applies its own options.
			applyQualityIndicatorOptions(indicator);
		}
	}

	/**
	 * Apply the given quality indicator's options to the template.
	 */
	private void applyQualityIndicatorOptions(QualityIndicator indicator) throws ProjectConfigurationException {
		// Fresh sets per indicator keep one indicator's changes from protecting another
		// indicator's options from the reset.
		Set<ConfigOptionDescriptorBase> changedIndicatorOptions = new IdentityHashSet<>();
		Set<AnalysisConfigurationBase> selectedConfigurations = new IdentityHashSet<>();

		setQualityIndicatorOptions(indicator, changedIndicatorOptions, selectedConfigurations);

		if (selectedConfigurations.isEmpty()) {
			// An indicator with no options selects nothing, and nothing is reset or applied for
			// it.
			return;
		}
		List<AnalysisConfigurationBase> executedConfigurations = template
				.getExecutedConfigurations(selectedConfigurations);
		// Boolean options this indicator did not set are turned off first. Without this step,
		// values left by a previous indicator would be applied under this indicator's name.
		disableUnchangedQualityIndicatorOptions(changedIndicatorOptions, executedConfigurations);

		for (AnalysisConfigurationBase configuration : executedConfigurations) {
			// Each executed configuration writes its options for this indicator into the proxy,
			// keyed by the indicator's name.
			configuration.applyQualityIndicatorOptions(indicator.getName(), proxy);
		}
	}

	/** Set the options specified in the given quality indicator to the template's options. */
	private void setQualityIndicatorOptions(QualityIndicator indicator,
			Set<ConfigOptionDescriptorBase> changedIndicatorOptions,
			Set<AnalysisConfigurationBase> selectedConfigurations) throws ProjectConfigurationException {
		for (String optionName : indicator.getOptionNames()) {
			ConfigOptionDescriptorBase option = template.getQualityIndicatorOption(optionName);
			if (option == null) {
				throw new ProjectConfigurationException(
						"Unknown quality indicator option '" + optionName + "' in indicator " + indicator.getName());
			}

			changedIndicatorOptions.add(option);
			// Setting the value marks the option as changed for this indicator, so the reset that
			// follows leaves it as given here.
			option.setValue(indicator.getOptionValue(optionName));

			selectedConfigurations.add((AnalysisConfigurationBase) option.getConfiguration());
		}
	}

	/** Disable quality indicator options that weren't changed. */
	private static void disableUnchangedQualityIndicatorOptions(
			Set<ConfigOptionDescriptorBase> changedIndicatorOptions,
			List<AnalysisConfigurationBase> executedConfigurations) throws ProjectConfigurationException {
		for (AnalysisConfigurationBase configuration : executedConfigurations) {
			for (ConfigOptionDescriptorBase option : configuration.getVisibleOptions()) {
				if ((option instanceof BooleanOptionDescriptor) && !changedIndicatorOptions.contains(option)) {
					// Only boolean visible options are reset, matching
					// disableUnchangedConfigItems. Other option types keep their last value.
					option.setValue(Boolean.toString(false));
				}
			}
		}
	}

	/**
	 * Stores the project configuration, its branching configuration and its commit granularity in the
	 * project's meta index.
	 */
	private void writeProjectConfiguration(ProjectConfiguration projectConfiguration) throws StorageException {
		// The internal id is taken from the configuration passed in, which is the result of
		// withInternalParentId rather than the local id from createOrUpdateProject.
		ProjectStorageSystem projectStorageSystem = indexLayer
				.openProjectStorageSystem(projectConfiguration.getInternalId());
		MetaIndex projectMetaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);

		// All three values go into the same meta index under their class as the key, so each write
		// replaces the previously stored value of that class.
		projectMetaIndex.setValue(projectConfiguration, ProjectConfiguration.class);

		projectMetaIndex.setValue(projectConfiguration.getBranchingConfiguration(), ProjectBranchingConfiguration.class);
		// The commit granularity is read from the meta index by the coarse repository connection.
		projectMetaIndex.setValue(projectConfiguration.getAnalysisGranularity(), CommitGranularityConfiguration.class);
	}
}
