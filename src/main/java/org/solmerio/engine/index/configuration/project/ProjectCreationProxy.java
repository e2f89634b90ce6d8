package org.solmerio.engine.index.configuration.project;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.core.CommitChildrenIndex;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.ProjectCriticalEventServiceLogIndex;
import org.solmerio.engine.index.core.ProjectCriticalEventWorkerLogIndex;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.ProjectInteractionLogIndex;
import org.solmerio.engine.index.core.ProjectJavaScriptErrorLogIndex;
import org.solmerio.engine.index.core.ProjectServiceLogIndex;
import org.solmerio.engine.index.core.ProjectWorkerLogDigestIndex;
import org.solmerio.engine.index.core.ProjectWorkerLogIndex;
import org.solmerio.engine.index.core.TriggerIndex;
import org.solmerio.engine.index.core.trigger.AnalysisTrigger;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.core.trigger.TriggerCompiler;
import org.solmerio.engine.index.findings.FindingTypeDescription;
import org.solmerio.engine.index.findings.FindingsSchema;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.process.ProcessArtifactIndexes;
import org.solmerio.engine.index.resource.ExternalAnalysisReportArchiveIndex;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.run.PostRevisionAnalysisTriggerBase;
import org.solmerio.engine.index.run.PostponedRollbackIndex;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.shared.ExternalStorageProjectMappingId;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.IMountableStorageIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IProjectIndexBase;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexValidationUtils;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.StorageStringAbbreviationIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.IndexSchemaCache;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.rollback.StoreRollbackUtils;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Proxy object to be used during project creation to configure resulting project index. */
public class ProjectCreationProxy {

	/** Default index entries for the project schema. */
	private static final List<Class<? extends IProjectIndex>> DEFAULT_PROJECT_SCHEMA_ENTRIES = List.of(
			MetaIndex.class,
			TriggerIndex.class, CommitDescriptorIndex.class,
			CommitChildrenIndex.class, PostponedRollbackIndex.class,
			ProjectWorkerLogIndex.class, ProjectWorkerLogDigestIndex.class,
			ProjectCriticalEventWorkerLogIndex.class, ProjectServiceLogIndex.class,
			ProjectCriticalEventServiceLogIndex.class,
			ProjectJavaScriptErrorLogIndex.class, ProjectInteractionLogIndex.class,
			StorageStringAbbreviationIndex.class, ExternalAnalysisReportArchiveIndex.class);

	/** Internal ID of the project to create. */
	private final InternalProjectId internalId;

	/** External ID of the project to create. */
	private final ExternalStorageProjectMappingId externalId;

	/** Internal ID of the project to create's parent project. */
	private final InternalProjectId parentProjectId;

	/** List of public IDs of the project to create. */
	private List<PublicProjectId> publicIds;

	/** Full name to be used for the project. */
	private final String fullName;

	/** The new {@link ProjectConfiguration}. */
	private final ProjectConfiguration newProjectConfiguration;

	/** The currently existing {@link ProjectConfiguration} (used in project update). */
	private final @Nullable ProjectConfiguration previousProjectConfiguration;

	/** Description of the project to create. */
	private final String description;

	/** The builder for the index schema. */
	private final IndexSchema.Builder schemaBuilder = IndexSchema.builder();

	/** Contains all names for all triggers. */
	private final Set<String> triggerNames = new HashSet<>();

	/** Contains all trigger descriptions for the project trigger index. */
	private final PairList<String, String> triggerDescriptions = new PairList<>();

	/** Contains all trigger from the previous configuration version. */
	private final @Nullable List<AnalysisTrigger> previousTriggers;

	/** Generator for the findings schema. */
	private final FindingsSchema findingsSchema = new FindingsSchema();

	/** Finding type descriptions to be stored along with findings. */
	private final PairList<String, FindingTypeDescription> findingTypeDescriptions = new PairList<>();

	/** Schema used to define storage of code metrics. */
	private final MetricSchemaProxy codeMetricSchemaProxy;

	/** Schema used to define storage of process metrics. */
	private final MetricSchemaProxy processMetricSchemaProxy;

	/** Schema used to define storage of test execution metrics. */
	private final MetricSchemaProxy testExecutionMetricSchemaProxy;

	/** Schema used to define storage of work item metrics. */
	private final MetricSchemaProxy workItemMetricSchemaProxy;

	/** The meta index entries to be persisted in the storage of this project. */
	private final List<Serializable> metaIndexEntries = new ArrayList<>();

	/** The meta index string values to be persisted in the storage of this project. */
	private final Map<String, String> metaIndexStringValues = new HashMap<>();

	/** The languages that are part of this project's configuration. */
	private final Set<ELanguage> languages = new HashSet<>();

	/** Declared post revision analysis triggers. */
	private final PairList<EAnalysisState, Class<? extends PostRevisionAnalysisTriggerBase>> postRevisionAnalysisTriggersByAnalysisState = new PairList<>();

	/** Constructor. Sets up a proxy object with the given internal and public IDs. */
	public ProjectCreationProxy(InternalProjectId internalId, ExternalStorageProjectMappingId externalId,
								InternalProjectId parentProjectId, Collection<ELanguage> configuredLanguages,
								ProjectConfiguration newProjectConfiguration,
								@Nullable ProjectConfiguration previousProjectConfiguration,
								@Nullable List<AnalysisTrigger> previousTriggers) {
		this.internalId = internalId;
		this.externalId = externalId;
		this.parentProjectId = parentProjectId;
		fullName = newProjectConfiguration.getName();
		this.newProjectConfiguration = newProjectConfiguration;
		this.previousProjectConfiguration = previousProjectConfiguration;
		// Taken from the new configuration, but it can be replaced through setPublicIds before
		// createProject writes the ProjectInfo.
		publicIds = newProjectConfiguration.getPublicIds();
		description = newProjectConfiguration.getDescription();
		this.previousTriggers = previousTriggers;

		schemaBuilder.setParentProjectId(parentProjectId);
		// Every project schema starts with the default entries. A later createProjectIndex for one
		// of these names must match the default definition or it throws.
		schemaBuilder.updateProjectEntries(DEFAULT_PROJECT_SCHEMA_ENTRIES);
		codeMetricSchemaProxy = new MetricSchemaProxy(this.internalId);
		processMetricSchemaProxy = new MetricSchemaProxy(this.internalId);
		testExecutionMetricSchemaProxy = new MetricSchemaProxy(this.internalId);
		workItemMetricSchemaProxy = new MetricSchemaProxy(this.internalId);
		languages.addAll(configuredLanguages);
	}

	/** Returns the internal ID of the project that is modified by this proxy object. */
	public InternalProjectId getInternalId() {
		return internalId;
	}

	/** Returns the languages configured for this project. */
	public Set<ELanguage> getConfiguredLanguages() {
		// This is the live set, not a copy, so changes made by callers affect this proxy.
		return languages;
	}

	/** (Re)sets the public IDs of the project to modify. */
	public void setPublicIds(List<PublicProjectId> publicIds) {
		this.publicIds = publicIds;
	}

	/**
	 * Registers a new (or previously existing) project index. Only indexes derived from {@link IProjectIndexBase} are
	 * allowed.
	 *
	 * @param indexClass     Type of the index, the class has to be annotated with {@link Index}.
	 * @throws ProjectConfigurationException if {@code indexClass} was already registered with a different set of
	 *                                       storage options, or if {@code indexClass} declares an unsupported combination of storage options.
	 */
	public synchronized void createProjectIndex(Class<? extends IProjectIndexBase> indexClass)
			throws ProjectConfigurationException {
		createProjectIndexInternal(indexClass, Optional.empty());
	}

	/**
	 * Works like {@link ProjectCreationProxy#createProjectIndex(Class)} but additionally allows to set a dynamic index
	 * name (by deriving from {@link IProjectIndexWithDynamicName}).
	 *
	 * @param indexClass     Type of the index, the class has to be annotated with {@link Index}.
	 * @param indexName        The name of the index to register.
	 * @throws ProjectConfigurationException if {@code indexClass} was already registered with a different set of
	 *                                       storage options, or if {@code indexClass} declares an unsupported combination of storage options.
	 */
	public synchronized void createProjectIndex(Class<? extends IProjectIndexWithDynamicName> indexClass,
												String indexName)
			throws ProjectConfigurationException {
		createProjectIndexInternal(indexClass, Optional.of(indexName));
	}

	/** Internal method to create the project index. */
	private synchronized void createProjectIndexInternal(
			Class<? extends IStorageIndex> indexClass, Optional<String> indexNameHint)
			throws ProjectConfigurationException {
		Index indexAnnotation = IStorageIndex.getIndexAnnotation(indexClass);
		// A dynamic name overrides the annotation name. The same class registered under two names
		// therefore yields two separate schema entries.
		String indexName = indexNameHint.orElse(indexAnnotation.name());

		// The class is validated before any schema entry is built or compared, so an invalid class
		// never reaches the builder.
		IndexValidationUtils.validateIndexClass(indexClass);

		SchemaEntry schemaEntry = new SchemaEntry(indexClass, indexAnnotation);
		SchemaEntry existingEntry = schemaBuilder.getEntry(indexName);

		validateSchemaEntry(indexClass, indexName, schemaEntry, existingEntry);
		schemaBuilder.updateWithSchemaEntry(indexName, schemaEntry);
	}

	/** Validates the newly added schema entry. */
	private static void validateSchemaEntry(Class<? extends IStorageIndex> indexClass, String indexName, SchemaEntry schemaEntry, SchemaEntry existingEntry) throws ProjectConfigurationException {
		// A null existing entry means this is the first registration. An equal entry means the
		// same definition is registered again, which is accepted. Only a differing definition
		// under the same name fails.
		if (existingEntry != null && !existingEntry.equals(schemaEntry)) {
			throw new ProjectConfigurationException(
					"Incompatible definitions for index " + indexName);
		}

		boolean isMountableStore = schemaEntry
				.getStorageOptions().contains(EStorageOption.CROSS_PROJECT_MOUNTABLE);

		boolean implementsMountableInterface = IMountableStorageIndex.class.isAssignableFrom(indexClass);

		// The CROSS_PROJECT_MOUNTABLE option and the IMountableStorageIndex interface must go
		// together. This check and the next one reject either one without the other.
		if (isMountableStore && !implementsMountableInterface) {
			// Index uses EStorageOption.CROSS_PROJECT_MOUNTABLE but doesn't implement the
			// IMountableStorageIndex interface
			throw new ProjectConfigurationException(
					"Index " + indexName + " uses storage option " + EStorageOption.CROSS_PROJECT_MOUNTABLE
							+ " but doesn't implement the " + IMountableStorageIndex.class.getSimpleName()
							+ " interface.");
		}

		if (implementsMountableInterface && !isMountableStore) {
			// Index implements the IMountableStorageIndex interface but doesn't use
			// EStorageOption.CROSS_PROJECT_MOUNTABLE
			throw new ProjectConfigurationException(
					"Index " + indexName + " implements the " + IMountableStorageIndex.class.getSimpleName()
							+ " interface but doesn't use the storage option " + EStorageOption.CROSS_PROJECT_MOUNTABLE);
		}
	}

	/** Creates a new trigger for processing of this project. */
	public void createTrigger(TriggerBuilder triggerBuilder) throws ProjectConfigurationException {
		createTrigger(triggerBuilder, null);
	}

	/** Tells whether the trigger provided by the given trigger name has already been created. */
	public boolean isTriggerAlreadyCreated(String triggerName) {
		return triggerNames.contains(triggerName);
	}

	/** Tells whether the project index provided by the given index class has already been created. */
	public boolean isProjectIndexAlreadyCreated(Class<? extends IProjectIndex> indexClass) {
		// Looks up only the annotation name, so an index registered under a dynamic name is not
		// found by this check.
		String indexName = IStorageIndex.getIndexAnnotation(indexClass).name();
		return schemaBuilder.getEntry(indexName) != null;
	}

	/** Creates a new trigger for processing of this project. */
	public String createTrigger(TriggerBuilder triggerBuilder, String namePrefix) throws ProjectConfigurationException {
		String triggerName = triggerBuilder.getSimpleBlockName();
		// A null or empty prefix, as passed by the one-argument overload, keeps the plain block
		// name.
		if (!StringUtils.isEmpty(namePrefix)) {
			triggerName = TriggerBuilder.buildTriggerName(namePrefix, triggerName);
		}

		// Set.add both checks and reserves the name, and it returns false for a duplicate. The
		// check runs on the prefixed name, so the same block name under different prefixes is
		// allowed.
		if (!triggerNames.add(triggerName)) {
			throw new ProjectConfigurationException("Trigger name " + triggerName + " already used in project " + internalId);
		}
		triggerDescriptions.add(triggerName, triggerBuilder.toTriggerDescription());
		return triggerName;
	}

	/** Adds a new {@link MetaIndex} entry to the to be created index store. */
	public void addMetaIndexEntry(Serializable entry) throws ProjectConfigurationException {
		// At most one entry per runtime class is allowed, because addMetaIndexEntries stores each
		// entry keyed by entry.getClass(), so a second entry would overwrite the first. Instances
		// of different subclasses count as different classes.
		for (Serializable existingEntry : metaIndexEntries) {
			if (existingEntry.getClass().equals(entry.getClass())) {
				throw new ProjectConfigurationException("Attempting to store two meta index entries for class " + entry.getClass());
			}
		}

		metaIndexEntries.add(entry);
	}

	/** Adds a new {@link MetaIndex} string value to the to be created index store. */
	public void addMetaIndexStringValue(String key, String value) throws ProjectConfigurationException {
		// A duplicate key throws instead of letting the map silently replace the earlier value.
		if (metaIndexStringValues.containsKey(key)) {
			throw new ProjectConfigurationException("Attempting to store two string values to same key '" + key + "' in meta index!");
		}

		metaIndexStringValues.put(key, value);
	}

	/**
	 * Checks internal consistency of all contained information. This method will throw an exception if any inconsistency
	 * is found.
	 */
	public void checkConsistency(SchemaAwareStorageSystem globalStorageSystem) throws TriggerCompilationException, ProjectConfigurationException {
		IndexSchema schema = schemaBuilder.build();
		// Rollback support is checked for every store before the mount/backup rule and before
		// trigger compilation, so a store without rollback support fails first.
		checkRollbackSupport(schema);
		for (String entryName : schema.getEntryNames()) {
			SchemaEntry schemaEntry = schema.getEntry(entryName);
			UnmodifiableSet<EStorageOption> storageOptions = schemaEntry.getStorageOptions();

			// A mountable store must also be backed up. This check runs over every entry,
			// including the default entries and indexes registered under dynamic names.
			if (storageOptions.contains(EStorageOption.CROSS_PROJECT_MOUNTABLE) && !storageOptions.contains(EStorageOption.BACKUP)) {
				// Store is marked as mountable but no required BACKUP storage option is present!
				throw new ProjectConfigurationException("Invalid schema entry "
						+ entryName + " for index class " + schemaEntry.getIndexClass()
						+ ". Index uses the " + EStorageOption.CROSS_PROJECT_MOUNTABLE.name()
						+ " storage option but doesn't use the required storage option " + EStorageOption.BACKUP.name()
						+ ".");
			}
		}
		// Trigger descriptions are compiled against both this project's schema and the global
		// schema, so this has to run after all project indexes have been registered.
		new TriggerCompiler(schema, globalStorageSystem.getSchema()).compile(triggerDescriptions);
	}

	/** Checks rollback support for all stores in the schema */
	private static void checkRollbackSupport(IndexSchema schema) throws ProjectConfigurationException {
		for (String name : schema.getEntryNames()) {
			try {
				// A StorageException while probing is rethrown as a ProjectConfigurationException,
				// so callers only handle configuration errors for this check.
				if (!StoreRollbackUtils.supportsRollback(schema.getEntry(name))) {
					throw new ProjectConfigurationException("No rollback support found for store " + name);
				}
			} catch (StorageException e) {
				throw new ProjectConfigurationException("Could not determine rollback support for store " + name, e);
			}
		}
	}

	/** Creates the project (or updates the existing one) in the given index layer. */
	public void createProject(IndexLayer indexLayer, boolean assumeExisting) throws StorageException {
		// The old stores are discarded before the new schema is saved, because
		// discardUnusedOldStores reads the stored old schema; saving first would make the old and
		// new entry sets equal, and nothing would be removed.
		IndexSchema indexSchema = schemaBuilder.build();
		discardUnusedOldStores(assumeExisting, indexLayer, indexSchema);

		indexLayer.saveProjectIndexSchema(internalId, indexSchema);

		ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(internalId);
		// The ProjectInfo entry, with the creation time set to now, is written only for a new
		// project. On update, the name, description and public IDs collected here are not written
		// by this method.
		if (!assumeExisting) {
			ProjectIndex projectIndex = indexLayer.openGlobalIndex(ProjectIndex.class);
			projectIndex.setProject(new ProjectInfo(internalId, externalId, fullName, publicIds, parentProjectId,
					description, DateTimeUtils.millisNow()));
		}
		TriggerIndex triggerIndex = projectStorageSystem.openProjectIndex(TriggerIndex.class, null);
		// On update, all existing triggers are cleared first so that triggers dropped from the
		// configuration do not survive. setTriggers then writes the complete current list.
		if(assumeExisting) {
			triggerIndex.removeAllTriggers();
		}
		triggerIndex.setTriggers(triggerDescriptions);
		for (Pair<EAnalysisState, Class<? extends PostRevisionAnalysisTriggerBase>> triggerPairs : postRevisionAnalysisTriggersByAnalysisState) {
			triggerIndex.addPostRevisionAnalysisTrigger(triggerPairs.getFirst(), triggerPairs.getSecond());
		}

		// Metric schemas, the findings schema and meta index entries are persisted only on
		// creation. On update, whatever was collected for them is not written here.
		if (!assumeExisting) {
			writeSchemas(projectStorageSystem);
			addMetaIndexEntries(projectStorageSystem);
		}
	}

	/** Writes all schemas to the project storage system. */
	private void writeSchemas(ProjectStorageSystem projectStorageSystem) throws StorageException {
		codeMetricSchemaProxy.persistTo(projectStorageSystem.openProjectIndex(MetricSchemaIndex.class, "metric-schema",
				HistoryAccessOption.readHeadWriteTimestampUnbranched(1)));
		processMetricSchemaProxy.persistTo(projectStorageSystem.openProjectIndex(
				ProcessArtifactIndexes.PROCESS_METRIC_SCHEMA_INDEX_TYPE, "process-metric-schema",
				HistoryAccessOption.readHeadWriteTimestampUnbranched(1)));
		testExecutionMetricSchemaProxy
				.persistTo(projectStorageSystem.openProjectIndex(MetricSchemaIndex.class, "test-execution-metric-schema",
						HistoryAccessOption.readHeadWriteTimestampUnbranched(1)));
		// The work item metric schema is written only if the project storage has a
		// "work-item-metrics" store; otherwise that proxy's contents are dropped.
		if (projectStorageSystem.hasIndex("work-item-metrics")) {
			workItemMetricSchemaProxy
					.persistTo(projectStorageSystem.openProjectIndex(MetricSchemaIndex.class, "work-item-metrics-schema",
							HistoryAccessOption.readHeadWriteTimestampUnbranched(1)));
		}
		FindingsSchemaIndex findingsSchemaIndex = projectStorageSystem.openProjectIndex(FindingsSchemaIndex.class,
				null);
		findingsSchemaIndex.setFindingsSchema(findingsSchema);
		findingsSchemaIndex.setFindingTypeDescriptions(findingTypeDescriptions);
	}

	/** Tries to detect old stores that are not used anymore and discards the data inside them. */
	private void discardUnusedOldStores(boolean assumeExisting, IndexLayer indexLayer, IndexSchema newSchema) throws StorageException {
		// A new project has no previous schema, so there is nothing to discard.
		if (!assumeExisting) {
			return;
		}
		// Opened through the raw provider and loaded with uncached access, so the comparison uses
		// the schema actually persisted for this project.
		IStorageSystem projectStorageSystem = indexLayer.getRawStorageSystemProvider().openStorageSystem(
				internalId.toString());
		IndexSchema indexSchema = IndexSchema.load(
				projectStorageSystem, IndexSchemaCache.UNCACHED_ACCESS);
		Set<String> oldStoreNames = indexSchema.getEntryNames();
		Set<String> newStoreNames = newSchema.getEntryNames();
		// Only stores that are in the old schema and missing from the new one are removed. Stores
		// that are new or kept are left alone. For example, old {a, b, c} and new {b, c, d}
		// removes only a.
		Set<String> storesToBeDeleted = CollectionUtils.differenceSet(oldStoreNames, newStoreNames);
		for (String storeToBeDeleted : storesToBeDeleted) {
			projectStorageSystem.removeStore(storeToBeDeleted);
		}
	}

	/** Stores all collected {@link MetaIndex} entries in the project index storage. */
	private void addMetaIndexEntries(ProjectStorageSystem projectStorageSystem) throws StorageException {
		MetaIndex metaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);

		for (Serializable entry : metaIndexEntries) {
			metaIndex.setValue(entry, entry.getClass());
		}

		for (Map.Entry<String, String> entry : metaIndexStringValues.entrySet()) {
			metaIndex.setStringValue(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Adds a schema entry for the provided finding type.
	 */
	public void addFindingsSchemaEntry(String analysisCategory, String analysisGroup,
									   FindingDescriptor findingDescriptor) {
		// Disabled finding types are left out of both the schema and the descriptions, which keeps
		// the two in step.
		if (findingDescriptor.getEnablement().isEnabled()) {
			// The finding type ID is built from category and group. A second descriptor for the
			// same pair is added to both structures again.
			String findingTypeId = IndexFinding.makeFindingTypeId(analysisCategory, analysisGroup);
			findingsSchema.addMapping(findingTypeId, findingDescriptor);
			findingTypeDescriptions.add(findingTypeId, new FindingTypeDescription(findingDescriptor));
		}
	}

	/**
	 * Adds a schema entry for the provided finding type.
	 */
	public void addFindingsSchemaEntry(String findingTypeId, FindingDescriptor findingDescriptor) {
		if (findingDescriptor.getEnablement().isEnabled()) {
			findingsSchema.addMapping(findingTypeId, findingDescriptor);
			findingTypeDescriptions.add(findingTypeId, new FindingTypeDescription(findingDescriptor));
		}
	}

	/** @see #codeMetricSchemaProxy */
	public MetricSchemaProxy getCodeMetricSchema() {
		return codeMetricSchemaProxy;
	}

	/** @see #processMetricSchemaProxy */
	public MetricSchemaProxy getProcessMetricSchema() {
		return processMetricSchemaProxy;
	}

	/** @see #testExecutionMetricSchemaProxy */
	public MetricSchemaProxy getTestExecutionMetricsSchema() {
		return testExecutionMetricSchemaProxy;
	}

	/** @see #workItemMetricSchemaProxy */
	public MetricSchemaProxy getWorkItemMetricSchema() {
		return workItemMetricSchemaProxy;
	}

	/** @see #publicIds */
	public List<PublicProjectId> getPublicIds() {
		return publicIds;
	}

	/** Adds a new trigger that will be executed after a commit is analyzed successfully. */
	public void addPostRevisionAnalysisTrigger(EAnalysisState analysisState, Class<? extends PostRevisionAnalysisTriggerBase> trigger) {
		// Duplicates are detected by identity of both state and class. The same pair is ignored,
		// while the same trigger class under another analysis state is added.
		for (int i = 0; i < postRevisionAnalysisTriggersByAnalysisState.size(); i++) {
			if (postRevisionAnalysisTriggersByAnalysisState.getFirst(i) == analysisState
					&& postRevisionAnalysisTriggersByAnalysisState.getSecond(i) == trigger) {
				// already exists
				return;
			}
		}

		postRevisionAnalysisTriggersByAnalysisState.add(analysisState, trigger);
	}

	/** @see #previousProjectConfiguration */
	private @Nullable ProjectConfiguration getPreviousProjectConfiguration() {
		return previousProjectConfiguration;
	}

	/** @see #newProjectConfiguration */
	public ProjectConfiguration getNewProjectConfiguration() {
		return newProjectConfiguration;
	}

	/** @see #previousTriggers */
	public @Nullable List<AnalysisTrigger> getPreviousTriggers() {
		return previousTriggers;
	}

	/** Returns the connector from the previous project configuration (if available). */
	public Optional<ConnectorConfiguration> getConnectorFromPreviousConfiguration(String connectorIdentifier) {
		ProjectConfiguration previousProjectConfiguration = getPreviousProjectConfiguration();
		// With no previous configuration, which is the case on first creation, there is no
		// connector to return.
		if (previousProjectConfiguration == null) {
			return Optional.empty();
		}

		// If several connectors share the identifier, the first one in list order is returned.
		return previousProjectConfiguration.getConnectors().stream()
				.filter(connectorConfiguration -> connectorConfiguration.getIdentifier().equals(connectorIdentifier)).findFirst();
	}

	/** Adds the {@code commitLinkTemplate} and {@code commitInMergeRequestLinkTemplate} to the meta index*/
	public void addMetaIndexExternalLinkTemplates(String connectorIdentifier, String commitLinkTemplate, String commitInMergeRequestLinkTemplate) throws ProjectConfigurationException {
		// Both keys are derived from the connector identifier, so calling this twice for the same
		// connector throws. If only the second key already exists, the first value has been stored
		// before the exception.
		addMetaIndexStringValue(MetaIndex.makeExternalLinkTemplateForCommitKey(connectorIdentifier), commitLinkTemplate);
		addMetaIndexStringValue(MetaIndex.makeExternalLinkTemplateForCommitInMergeRequestKey(connectorIdentifier), commitInMergeRequestLinkTemplate);
	}

}
