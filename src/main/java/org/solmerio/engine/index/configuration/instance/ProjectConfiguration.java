package org.solmerio.engine.index.configuration.instance;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.logging.MelnevoLogAppender;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.repository.coarse.CommitGranularityConfiguration;
import org.solmerio.engine.index.shared.ExternalStorageProjectMappingId;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.ServiceUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.js_export.ExportAsType;

/**
 * The project configuration represents all configuration information of a
 * project. I.e. everything needed for executing jobs on the project.
 */
public class ProjectConfiguration implements Serializable {

	/** Version ID used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Name of the {@link #name} property. */
	private static final String NAME_PROPERTY = "name";

	/** Name of the {@link #internalId} property. */
	public static final String INTERNAL_ID_PROPERTY = "internalId";

	/** Name of the {@link #publicIds} property. */
	private static final String PUBLIC_IDS_PROPERTY = "publicIds";

	/** Name of the {@link #parentProjectId} property. */
	private static final String PARENT_PROJECT_ID_PROPERTY = "parentProjectId";

	/** Name of the {@link #externalStorageProjectMappingId} property. */
	private static final String EXTERNAL_STORAGE_PROJECT_MAPPING_ID_PROPERTY = "externalStorageProjectMappingId";

	/** Name of the {@link #description} property. */
	private static final String DESCRIPTION_PROPERTY = "description";

	/** Name of the {@link #profile} property. */
	private static final String PROFILE_PROPERTY = "profile";

	/** Name of the {@link #embeddedProfile} property. */
	public static final String EMBEDDED_PROFILE_PROPERTY = "embeddedProfile";

	/** Name of the {@link #metricThresholdConfiguration} property. */
	private static final String METRIC_THRESHOLD_CONFIGURATION_PROPERTY = "metricThresholdConfiguration";

	/** Name of the {@link #branchingConfiguration} property. */
	private static final String BRANCHING_CONFIGURATION_PROPERTY = "branchingConfiguration";

	/** Name of the {@link #analysisGranularity} property. */
	private static final String ANALYSIS_GRANULARITY_PROPERTY = "analysisGranularity";

	/** Name of the {@link #connectors} property. */
	public static final String CONNECTORS_PROPERTY = "connectors";

	/** Name of the {@link #externalStorageBackend} property. */
	private static final String EXTERNAL_STORAGE_BACKEND_PROPERTY = "externalStorageBackend";

	/** The name of the project. */
	@JsonProperty(NAME_PROPERTY)
	private String name;

	/** ID used internally by the server to identify the project. */
	@JsonProperty(INTERNAL_ID_PROPERTY)
	private @ExportAsType("string|undefined") InternalProjectId internalId;

	/**
	 * External identifier to use to potentially match this configuration to an
	 * entry in an external storage backend.
	 */
	@JsonProperty(EXTERNAL_STORAGE_PROJECT_MAPPING_ID_PROPERTY)
	private final @ExportAsType("string|undefined") @Nullable ExternalStorageProjectMappingId externalStorageProjectMappingId;

	/** The public IDs of the project. The first one is the primary ID. */
	@JsonProperty(PUBLIC_IDS_PROPERTY)
	private List<PublicProjectId> publicIds;

	/**
	 * ID of the parent project. Either in from of a public-ID or an
	 * internal-ID. May be <code>null</code> iff no parent project is specified.
	 */
	@JsonProperty(PARENT_PROJECT_ID_PROPERTY)
	private @Nullable IProjectId parentProjectId;

	/**
	 * Description of the project. May be <code>null</code> iff no description
	 * was provided.
	 */
	@JsonProperty(DESCRIPTION_PROPERTY)
	private @Nullable String description;

	/**
	 * The name of the AnalysisProfile to use for the project. May be
	 * <code>null</code> iff an embedded analysis profile shall be used.
	 */
	@JsonProperty(PROFILE_PROPERTY)
	private @Nullable String profile;

	/**
	 * The embedded {@link AnalysisProfile} to use for the project. May be
	 * <code>null</code> iff a named {@link AnalysisProfile} shall be used.
	 */
	@JsonProperty(EMBEDDED_PROFILE_PROPERTY)
	private @Nullable AnalysisProfile embeddedProfile;

	/** Optional metric threshold configuration of the project. */
	@JsonProperty(METRIC_THRESHOLD_CONFIGURATION_PROPERTY)
	private @Nullable MetricThresholdConfiguration metricThresholdConfiguration;

	/** Optional configuration for branch handling in the project. */
	@JsonProperty(BRANCHING_CONFIGURATION_PROPERTY)
	private @Nullable ProjectBranchingConfiguration branchingConfiguration;

	/** Optional configuration of the granularity in which commits are analyzed. */
	@JsonProperty(ANALYSIS_GRANULARITY_PROPERTY)
	private @Nullable CommitGranularityConfiguration analysisGranularity;

	/**
	 * Name of the external storage backend.
	 */
	@JsonProperty(EXTERNAL_STORAGE_BACKEND_PROPERTY)
	private @Nullable String externalStorageBackend;

	/** The connector configurations of the project. */
	@JsonProperty(CONNECTORS_PROPERTY)
	private final List<ConnectorConfiguration> connectors = new ArrayList<>();

	/**
	 * Number of parallel connector validations.
	 */
	private static final int PARALLEL_CONNECTOR_VALIDATIONS_NUMBER = 10;

	/**
	 * Thread pool to parallelize connector validations, shared across all
	 * calls.
	 */
	private static final ExecutorService EXECUTOR_SERVICE = MelnevoLogAppender
			.wrap(Executors
					.newFixedThreadPool(PARALLEL_CONNECTOR_VALIDATIONS_NUMBER));

	/** Constructor used for JSON de-serialization. */
	@JsonCreator
	public ProjectConfiguration(@JsonProperty(NAME_PROPERTY) String name,
			@JsonProperty(INTERNAL_ID_PROPERTY) @Nullable InternalProjectId internalId,
			@JsonProperty(EXTERNAL_STORAGE_PROJECT_MAPPING_ID_PROPERTY) @Nullable ExternalStorageProjectMappingId externalStorageProjectMappingId,
			@JsonProperty(PUBLIC_IDS_PROPERTY) List<PublicProjectId> publicIds,
			@JsonProperty(PROFILE_PROPERTY) @Nullable String profile,
			@JsonProperty(EXTERNAL_STORAGE_BACKEND_PROPERTY) @Nullable String externalStorageBackend) {
		// The name is taken as given here; only the public IDs are checked, by the setter below.
		this.name = name;
		// A missing internal ID gets a freshly created one, so each deserialization of JSON
		// without this property yields a different project identity.
		this.internalId = Objects.requireNonNullElseGet(internalId,
				InternalProjectId::create);
		// Same rule as for the internal ID: a missing mapping ID is replaced by a newly created
		// one, so this field is never null after construction.
		this.externalStorageProjectMappingId = Objects.requireNonNullElseGet(
				externalStorageProjectMappingId,
				ExternalStorageProjectMappingId::create);

		// Throws IllegalStateException on a null or empty list, so a configuration always has at
		// least one public ID.
		setPublicIds(publicIds);
		this.profile = profile;
		this.externalStorageBackend = externalStorageBackend;
	}

	/**
	 * Privileged constructor for tests which don't want to configure an external
	 * storage backend.
	 */
	@VisibleForTesting
	public ProjectConfiguration(String name, PublicProjectId publicId,
			@Nullable String profile) {
		this.name = name;
		this.internalId = InternalProjectId.create();
		this.externalStorageProjectMappingId = ExternalStorageProjectMappingId
				.create();
		this.externalStorageBackend = null;

		// A one-element list satisfies the non-empty rule of setPublicIds.
		setPublicIds(List.of(publicId));

		this.profile = profile;
	}

	/** Returns the name of the {@link ProjectConfiguration}. */
	public String getName() {
		return name;
	}

	/** Sets the name of the {@link ProjectConfiguration}. */
	public void setName(String name) {
		this.name = name;
	}

	/** Returns all {@link PublicProjectId}s. */
	public UnmodifiableList<PublicProjectId> getPublicIds() {
		return CollectionUtils.asUnmodifiable(publicIds);
	}

	/** Returns the primary public {@link PublicProjectId}. */
	public PublicProjectId getPrimaryPublicId() {
		// Index 0 is always valid because setPublicIds rejects null and empty lists.
		return publicIds.get(0);
	}

	/** Sets the {@link PublicProjectId}s. */
	public void setPublicIds(List<PublicProjectId> publicIds) {
		// checkState, not checkArgument, so bad input surfaces as IllegalStateException. The list
		// itself is stored, not copied.
		Preconditions.checkState(!CollectionUtils.isNullOrEmpty(publicIds),
				"At least one public ID needs to be provided.");
		this.publicIds = publicIds;
	}

	/**
	 * Returns the id of parent project if present, or <code>null</code>.
	 */
	public @Nullable IProjectId getParentProjectId() {
		return parentProjectId;
	}

	/**
	 * Returns the identifier to use to probe an external storage backend for
	 * entries to potentially match this configuration.
	 */
	public ExternalStorageProjectMappingId getExternalStorageProjectMappingId() {
		CCSMAssert.isNotNull(externalStorageProjectMappingId,
				"External storage project mapping ID was not initialized!");
		return externalStorageProjectMappingId;
	}

	/** Returns the optional description for the {@link ProjectConfiguration}. */
	public @Nullable String getDescription() {
		return description;
	}

	/** Sets the description for the {@link ProjectConfiguration}. */
	public void setDescription(@Nullable String description) {
		this.description = description;
	}

	/** Return the internal project ID. */
	public InternalProjectId getInternalId() {
		return internalId;
	}

	/**
	 * Returns the name of the {@link AnalysisProfile} for the
	 * {@link ProjectConfiguration}. May be <code>null</code> iff an embedded
	 * profile shall be used, which should be retrieved via
	 * {@link #getEmbeddedProfile()}.
	 */
	@JsonIgnore
	public @Nullable String getAnalysisProfileName() {
		return profile;
	}

	/**
	 * Sets the name of an {@link AnalysisProfile} to be used for the
	 * {@link ProjectConfiguration}. May be <code>null</code> iff an embedded
	 * profile shall be used, which should be set via
	 * {@link #setEmbeddedProfile(AnalysisProfile)}.
	 */
	public void setAnalysisProfileName(@Nullable String profile) {
		this.profile = profile;
	}

	/**
	 * Gets the embedded {@link AnalysisProfile} for the
	 * {@link ProjectConfiguration}, which may be <code>null</code> iff a shared
	 * {@link AnalysisProfile} shall be used, which should be retrieved via
	 * {@link #getAnalysisProfileName()}.
	 */
	public @Nullable AnalysisProfile getEmbeddedProfile() {
		return embeddedProfile;
	}

	/**
	 * Sets the embedded {@link AnalysisProfile} for the
	 * {@link ProjectConfiguration}, which may be <code>null</code> iff a shared
	 * {@link AnalysisProfile} shall be used, which should be set via
	 * {@link #setAnalysisProfileName(String)}.
	 */
	public void setEmbeddedProfile(@Nullable AnalysisProfile embeddedProfile) {
		this.embeddedProfile = embeddedProfile;
	}

	/** Returns all {@link ConnectorConfiguration}s. */
	public UnmodifiableList<ConnectorConfiguration> getConnectors() {
		return CollectionUtils.asUnmodifiable(connectors);
	}

	/** Returns all connectors used by the project matching a connector name. */
	public List<ConnectorConfiguration> getConnectorsByName(
			String connectorName) {
		return CollectionUtils.filter(getConnectors(),
				config -> config.getType().equals(connectorName));
	}

	/**
	 * Returns all connectors used by the project matching a set of connector
	 * names.
	 */
	public List<ConnectorConfiguration> getConnectorsByNames(
			Set<String> connectorNames) {
		return CollectionUtils.filter(getConnectors(),
				config -> connectorNames.contains(config.getType()));
	}

	/** Returns the connector with the given project-wide unique identifier. */
	public ConnectorConfiguration getConnectorByIdentifier(String identifier) {
		// getOnlyElement throws NoSuchElementException if no connector has this identifier and
		// IllegalArgumentException if several do.
		return Iterables.getOnlyElement(CollectionUtils.filter(
				getConnectors(), config -> config.getIdentifier().equals(identifier)));
	}

	/** Adds a {@link ConnectorConfiguration} to the {@link ProjectConfiguration}. */
	public void addConnector(ConnectorConfiguration connector) {
		connectors.add(connector);
	}

	/**
	 * Returns the optional {@link MetricThresholdConfiguration} for the
	 * {@link ProjectConfiguration}.
	 */
	public @Nullable MetricThresholdConfiguration getMetricThresholdConfiguration() {
		return metricThresholdConfiguration;
	}

	/**
	 * Sets the {@link MetricThresholdConfiguration} for the
	 * {@link ProjectConfiguration}.
	 */
	public void setMetricThresholdConfiguration(
			@Nullable MetricThresholdConfiguration metricThresholdConfiguration) {
		this.metricThresholdConfiguration = metricThresholdConfiguration;
	}

	/**
	 * Returns the optional external storage backend configuration to associate
	 * with this project configuration.
	 */
	public @Nullable String getExternalStorageBackend() {
		return externalStorageBackend;
	}

	/**
	 * Sets the optional external storage backend configuration to associate with
	 * this project configuration.
	 */
	@VisibleForTesting
	public void setExternalStorageBackend(
			@Nullable String externalStorageBackend) {
		this.externalStorageBackend = externalStorageBackend;
	}

	/**
	 * Used to check that the ids are valid and safe for further processing.
	 */
	public Optional<String> validateIdentifiers() {
		StringJoiner errorMessageJoiner = new StringJoiner(", ");
		// Every invalid public ID adds its own message, so all problems are reported together
		// instead of stopping at the first.
		for (PublicProjectId publicId : publicIds) {
			ServiceUtils
					.getErrorMessageForInvalidIdentifiers(publicId.toString(),
							"ID")
					.ifPresent(errorMessageJoiner::add);
		}

		// Duplicates are detected through PublicProjectId equality. For example, IDs [a, b, a]
		// give a set of size 2 against a list of size 3.
		if (new HashSet<>(publicIds).size() != publicIds.size()) {
			errorMessageJoiner.add(
					"Primary project ID and all alternative project IDs must differ.");
		}

		ServiceUtils.getErrorMessageForInvalidIdentifiers(getName(), "Name")
				.ifPresent(errorMessageJoiner::add);

		if (parentProjectId != null) {
			ServiceUtils.getErrorMessageForInvalidIdentifiers(
					parentProjectId.toString(), "Parent Project ID")
					.ifPresent(errorMessageJoiner::add);
		}

		// Null only for instances not built through the constructors, which always assign a value.
		if (externalStorageProjectMappingId != null) {
			ServiceUtils.getErrorMessageForInvalidIdentifiers(
					externalStorageProjectMappingId.toString(),
					"External Storage Project Mapping ID").ifPresent(
					errorMessageJoiner::add);
		}

		if (externalStorageBackend != null) {
			ServiceUtils.getErrorMessageForInvalidIdentifiers(
					externalStorageBackend, "External Storage Backend")
					.ifPresent(errorMessageJoiner::add);
		}

		// An empty joiner means no check produced a message. Otherwise the messages come back
		// joined by ", ".
		if (errorMessageJoiner.length() > 0) {
			return Optional.of(errorMessageJoiner.toString());
		}

		return Optional.empty();
	}

	/**
	 * Returns the optional {@link ProjectBranchingConfiguration} for the
	 * {@link ProjectConfiguration}.
	 */
	public @Nullable ProjectBranchingConfiguration getBranchingConfiguration() {
		return branchingConfiguration;
	}

	/** Sets the {@link ProjectBranchingConfiguration}. */
	public void setBranchingConfiguration(
			@Nullable ProjectBranchingConfiguration branchingConfiguration) {
		this.branchingConfiguration = branchingConfiguration;
	}

	/** Returns the optional {@link CommitGranularityConfiguration} of the analysis. */
	public @Nullable CommitGranularityConfiguration getAnalysisGranularity() {
		return analysisGranularity;
	}

	/** Sets the {@link CommitGranularityConfiguration} of the analysis. */
	public void setAnalysisGranularity(@Nullable CommitGranularityConfiguration analysisGranularity) {
		this.analysisGranularity = analysisGranularity;
	}

	/** Sets a default {@link ProjectBranchingConfiguration}. */
	public void setDefaultBranchingConfiguration() {
		setBranchingConfiguration(createDefaultBranchingConfiguration());
	}

	/**
	 * Creates a default {@link ProjectBranchingConfiguration}.
	 */
	private static @NonNull ProjectBranchingConfiguration createDefaultBranchingConfiguration() {
		ProjectBranchingConfiguration branchingConfiguration = new ProjectBranchingConfiguration();
		// The ".*" entry added next matches every branch name, so every branch is covered by at
		// least one entry.
		branchingConfiguration.addBranchConfiguration(
				new ProjectBranchingConfiguration.BranchConfiguration(
						"main|master|trunk|release.*", "1 year"));
		branchingConfiguration.addBranchConfiguration(
				new ProjectBranchingConfiguration.BranchConfiguration(".*",
						"3 months"));
		return branchingConfiguration;
	}

	/**
	 * Checks whether this configuration is valid with the containing connectors
	 * and analysis profile. Throws a {@link ProjectConfigurationException}
	 * otherwise.
	 */
	public void validate(IndexLayer indexLayer, String username,
			AnalysisProfile analysisProfile)
			throws ProjectConfigurationException, StorageException {
		// Null is treated as a profile that could not be resolved. The message names the
		// configured profile name.
		if (analysisProfile == null) {
			throw new ProjectConfigurationException(
					"Analysis profile not found: " + getAnalysisProfileName());
		}

		// Create copy of this configuration to inject analysis profile
		ProjectConfiguration projectConfiguration = SerializationUtils
				.cloneBySerialization(this);
		CCSMAssert.isNotNull(projectConfiguration);
		projectConfiguration.setEmbeddedProfile(analysisProfile);
		projectConfiguration.setAnalysisProfileName(null);

		// Validation requires a branching configuration. Callers can fill in a default with
		// setDefaultBranchingConfiguration beforehand.
		if (projectConfiguration.branchingConfiguration == null) {
			throw new ProjectConfigurationException(
					"Branching configuration missing!");
		}
		// Validates the configuration and throws an exception if invalid
		projectConfiguration.branchingConfiguration.checkConsistency();
		if (projectConfiguration.analysisGranularity != null) {
			projectConfiguration.analysisGranularity.checkConsistency();
		}

		validateParentProject(indexLayer);
		// Connectors are validated against the copy, so they see the injected embedded profile and
		// no profile name.
		retrieveConnectors(indexLayer, username, projectConfiguration, true);
	}

	/**
	 * Validates the configured parent project if one is set. A parent project
	 * must not have a parent project itself.
	 */
	private void validateParentProject(IndexLayer indexLayer)
			throws StorageException, ProjectConfigurationException {
		IProjectId parentProjectId = getParentProjectId();
		if (parentProjectId == null) {
			// There is no parent project association, so everything is fine.
			return;
		}

		ProjectIndex projectIndex = indexLayer
				.openGlobalIndex(ProjectIndex.class);
		ProjectInfo parentProjectInfo = projectIndex
				.resolveProject(parentProjectId);

		// Only one level of nesting is allowed: a parent that has a parent of its own is rejected.
		if (parentProjectInfo.getParentProjectId().isPresent()) {
			throw new ProjectConfigurationException(
					"Can't use project that has a parent project itself as the parent project.");
		}
	}

	/**
	 * Converts each {@link ConnectorConfiguration} of the given project
	 * configuration to a {@link ConnectorDescriptorBase}, in parallel.
	 * 
	 * @param projectConfig
	 *            the project configuration to retrieve the connectors for.
	 * @param validateConnectors
	 *            if true, the connectors are loaded and validated; otherwise
	 *            they are loaded uninitialized.
	 * @param indexLayer
	 *            reference to the index layer to retrieve the necessary services
	 *            from
	 */
	public static List<ConnectorDescriptorBase> retrieveConnectors(IndexLayer indexLayer,
			String username, ProjectConfiguration projectConfig,
			boolean validateConnectors)
			throws ProjectConfigurationException, StorageException {

		// The context always marks project creation as the reason, whether or not connectors are
		// validated.
		ConfigurationInitializationContext context = new ConfigurationInitializationContext(
				Optional.of(username), indexLayer,
				indexLayer.openGlobalIndex(ExternalCredentialsIndex.class),
				ConfigurationInitializationContext.EInitializationReason.PROJECT_CREATION);

		// Each connector becomes a task. Nothing runs until the tasks are handed to the executor.
		List<Callable<ConnectorDescriptorBase>> connectorDescriptorCallables = CollectionUtils
				.map(projectConfig.getConnectors(),
						connector -> () -> {
							if (validateConnectors) {
								return ConnectorUtils.loadAndValidateConnector(
										connector, context,
										projectConfig.internalId);
							}
							return ConnectorUtils.loadConnectorUninitialized(
									connector, context,
									projectConfig.internalId);
						});

		try {
			// invokeAll waits until every task has finished. Results are read in connector order,
			// so the returned list lines up with getConnectors(), and the first failing connector
			// in that order decides the exception.
			return CollectionUtils.mapWithException(
					EXECUTOR_SERVICE.invokeAll(connectorDescriptorCallables),
					Future::get);
		} catch (ProjectConfigurationException e) {
			// We don't have to wrap this exception, as it was explicitly thrown
			// earlier.
			throw e;
		} catch (ExecutionException e) {
			// Unwraps project configuration errors raised inside a task so callers see the
			// original message, not an ExecutionException.
			if (e.getCause() instanceof ProjectConfigurationException) {
				throw (ProjectConfigurationException) e.getCause();
			}
			throw new ProjectConfigurationException(e.getCause());
		} catch (Exception e) {
			// Also covers InterruptedException from invokeAll or get, which ends up wrapped here.
			throw new ProjectConfigurationException(e);
		}
	}

	/**
	 * @return copy of the current {@link ProjectConfiguration} instance with
	 *         the public id of the parent project as parent id.
	 */
	public ProjectConfiguration withPublicParentId(ProjectIndex projectIndex)
			throws StorageException {
		// Returns this same instance, not a copy, whenever there is nothing to convert. Callers
		// must not rely on getting a fresh object.
		if (parentProjectId == null) {
			return this;
		}

		if (!parentProjectId.isInternal()) {
			return this;
		}

		// The copy gets a new connector list but shares the public ID list and all nested
		// configuration objects with this instance.
		ProjectConfiguration projectConfiguration = copyProjectConfiguration();
		projectConfiguration.parentProjectId = projectIndex
				.resolveProject(parentProjectId).getPrimaryPublicId();
		return projectConfiguration;
	}

	/**
	 * @return copy of the current {@link ProjectConfiguration} instance with
	 *         the internal id of the parent project as parent id.
	 */
	public ProjectConfiguration withInternalParentId(IndexLayer indexLayer)
			throws StorageException {
		// As in withPublicParentId, the unconverted case returns this instance itself.
		if (parentProjectId == null) {
			return this;
		}

		if (parentProjectId.isInternal()) {
			return this;
		}

		ProjectConfiguration configurationCopy = copyProjectConfiguration();
		configurationCopy.parentProjectId = indexLayer
				.resolveToInternalProjectId(parentProjectId);

		return configurationCopy;
	}

	/** Creates a shallow copy of this configuration without the parent project ID. */
	private ProjectConfiguration copyProjectConfiguration() {
		// All IDs passed here are non-null, so the constructor keeps them and does not create new
		// ones. The copy starts without a parent ID; callers set it afterwards.
		ProjectConfiguration projectConfiguration = new ProjectConfiguration(
				name, internalId, externalStorageProjectMappingId, publicIds,
				profile, externalStorageBackend);
		projectConfiguration.description = description;
		projectConfiguration.profile = profile;
		projectConfiguration.embeddedProfile = embeddedProfile;
		projectConfiguration.metricThresholdConfiguration = metricThresholdConfiguration;
		projectConfiguration.branchingConfiguration = branchingConfiguration;
		projectConfiguration.analysisGranularity = analysisGranularity;
		// Connector objects are shared; only the list holding them is new.
		projectConfiguration.connectors.addAll(connectors);
		return projectConfiguration;
	}
}
