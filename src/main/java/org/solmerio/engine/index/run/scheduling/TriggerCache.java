package org.solmerio.engine.index.run.scheduling;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.TriggerIndex;
import org.solmerio.engine.index.core.trigger.AnalysisTrigger;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.ETriggerType;
import org.solmerio.engine.index.core.trigger.ITrigger;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.core.trigger.TriggerCompiler;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Cache for compiled triggers.
 */
public class TriggerCache {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** List of all periodic triggers */
	private final List<AnalysisTrigger> periodicTriggers = new ArrayList<>();

	/** List of all external data triggers */
	private final List<AnalysisTrigger> externalDataTriggers = new ArrayList<>();

	/** List of all triggers that are parallel privileged triggers */
	private final List<ITrigger> parallelPrivilegedTriggers = new ArrayList<>();

	/** Map from trigger names to actual triggers. */
	private final Map<String, ITrigger> triggersByName = new HashMap<>();

	/** Map from delta store name to all triggers consuming that store. */
	private final ListMap<String, AnalysisTrigger> triggersByDelta = new ListMap<>();

	/**
	 * Project ID; may be <code>null</code> if the cache is filled with given triggers. In that case no triggers are
	 * loaded from the index.
	 */
	private final InternalProjectId projectId;

	/** Index layer may be <code>null</code>: same as {@link #projectId}. */
	private final IndexLayer indexLayer;

	/**
	 * Constructor. This triggers loading the trigger data from the index.
	 */
	public TriggerCache(InternalProjectId projectId, IndexLayer indexLayer) throws StorageException,
			TriggerCompilationException {

		this.projectId = projectId;
		this.indexLayer = indexLayer;
		// Loading happens in the constructor, so failures surface as exceptions here, whereas
		// reload only logs them.
		loadTriggers();
	}

	/**
	 * Constructor filling the cache with the given triggers.
	 */
	public TriggerCache(AnalysisTrigger... triggers) {
		this.projectId = null;
		this.indexLayer = null;
		// Without a project or an index layer, findTrigger never reloads for this cache.
		Arrays.asList(triggers).forEach(this::insertTrigger);
	}

	/**
	 * Returns the {@link ITrigger} for the given job.
	 */
	public synchronized ITrigger getTrigger(ScheduledJob scheduledJob) throws TriggerCompilationException {
		return getTrigger(scheduledJob.getJob());
	}

	/**
	 * Returns the {@link ITrigger} for the given job.
	 */
	public synchronized ITrigger getTrigger(JobDescriptor job) throws TriggerCompilationException {
		return getTrigger(job.getTriggerName(), job.getTriggerType(), job.getInternalProjectId());
	}

	/** Get a trigger by name - asserting non-null existence */
	public synchronized ITrigger getTrigger(String triggerName, ETriggerType triggerType,
			InternalProjectId projectId) throws TriggerCompilationException {
		return findTrigger(triggerName, triggerType, projectId).orElseThrow(() -> {
			// A missing trigger fails the assertion; the null return exists only to satisfy the
			// lambda's type.
			CCSMAssert.fail("Fatal error. Trigger " + triggerName + " in project " + projectId + " of type " + triggerType + " was " +
					"" + "null, but was not expected to be!");
			return null;
		});
	}

	/**
	 * Returns the {@link ITrigger} for the given job while also falling back to try to find a privileged trigger if
	 * this is not the case.
	 */
	public synchronized Optional<ITrigger> findTrigger(JobDescriptor job) throws TriggerCompilationException {
		return findTrigger(job.getTriggerName(), job.getTriggerType(), job.getInternalProjectId());
	}

	/**
	 * Returns the {@link ITrigger} for the given job while also falling back to try to find a privileged trigger if
	 * this is not the case, and to reload the triggers if still not found.
	 */
	@SuppressWarnings("null")
	private synchronized Optional<ITrigger> findTrigger(String triggerName, ETriggerType triggerType,
			InternalProjectId projectId) throws TriggerCompilationException, AssertionError {
		// The lookup order is the cached trigger first, then a privileged trigger created on
		// demand, then one full reload for caches backed by a project.
		ITrigger trigger = triggersByName.get(triggerName);

		if (trigger == null && triggerType == ETriggerType.PRIVILEGED) {
			trigger = PrivilegedTriggerBase.createTrigger(triggerName);
			// Privileged triggers are cached by name after creation, so they are created at most
			// once per cache until a reload clears the map.
			triggersByName.put(triggerName, trigger);
			// Maintenance-parallel privileged triggers are also registered here, because they are
			// not compiled from the index and so never pass through insertTrigger.
			if (trigger.getConcurrency() == ETriggerConcurrency.MAINTENANCE_PARALLEL) {
				parallelPrivilegedTriggers.add(trigger);
			}
		}
		if (trigger == null && this.projectId != null && indexLayer != null) {
			LOGGER.warn("Trigger " + triggerName + " was missing in project " + projectId + ". Attempting trigger " +
					"reload!");
			// Reload logs its own failures, so the trigger may still be missing afterwards.
			reload();
			trigger = triggersByName.get(triggerName);
		}

		if (trigger == null) {
			LOGGER.warn("Fatal error. Trigger " + triggerName + " in project " + projectId + " was null!");
		}
		return Optional.ofNullable(trigger);
	}

	/** Loads relevant data from the index. */
	private synchronized void loadTriggers() throws StorageException, TriggerCompilationException {
		// Caches filled with given triggers and caches of maintenance projects load nothing, so a
		// reload only empties them.
		if (projectId == null || indexLayer == null || SchedulingConstants.isMaintenance(projectId)) {
			/* Do not load triggers for maintenance projects. */
			return;
		}

		ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(projectId);
		SchemaAwareStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();

		PairList<String, String> triggerDescriptions = projectStorageSystem.openProjectIndex(TriggerIndex.class, null).getAllTriggers();

		// A single empty name or description aborts loading for the whole project, leaving the
		// cache empty; the error is only logged.
		Optional<String> errorMessage = getEmptyTriggerErrorMessage(projectId, triggerDescriptions);
		if (errorMessage.isPresent()) {
			LOGGER.error(errorMessage.get());
			return;
		}

		TriggerCompiler compiler = new TriggerCompiler(projectStorageSystem.getSchema(), globalStorageSystem.getSchema());

		List<AnalysisTrigger> triggers = compiler.compile(triggerDescriptions);
		for (AnalysisTrigger trigger : triggers) {
			insertTrigger(trigger);
		}
	}

	/** Insert a trigger into all lookup structures of the cache. */
	private void insertTrigger(AnalysisTrigger trigger) {
		// A trigger with an existing name replaces the earlier map entry, but the lists and the
		// delta map keep appending.
		triggersByName.put(trigger.getName(), trigger);
		// A trigger expecting several deltas is listed under each of those stores.
		for (String delta : trigger.getExpectedDeltaStoreNames()) {
			triggersByDelta.add(delta, trigger);
		}
		if (trigger.isPeriodic()) {
			periodicTriggers.add(trigger);
		}
		if (trigger.isExternalDataTrigger()) {
			externalDataTriggers.add(trigger);
		}
	}

	/** Assemble an informative message about found empty triggers */
	private static Optional<String> getEmptyTriggerErrorMessage(InternalProjectId projectId,
																PairList<String, String> triggerDescriptions) {
		List<String> errors = new ArrayList<>();
		for (Pair<String, String> triggerDescription : triggerDescriptions) {
			String name = triggerDescription.getFirst();
			String description = triggerDescription.getSecond();

			if (StringUtils.isEmpty(name) && StringUtils.isEmpty(description)) {
				// Messages are joined one per line after a header, e.g. a project with two bad
				// entries yields three lines.
				errors.add("Fatal: Empty name and empty description");
			} else if (StringUtils.isEmpty(name)) {
				errors.add("Empty name for description: " + description);
			} else if (StringUtils.isEmpty(description)) {
				errors.add("Empty description for trigger: " + name);
			}
		}
		if (errors.isEmpty()) {
			return Optional.empty();
		}

		StringBuilder errorMessage = new StringBuilder();
		errorMessage.append("Empty triggers for ").append(projectId).append(":");
		for (String error : errors) {
			errorMessage.append("\n").append(error);
		}
		return Optional.of(errorMessage.toString());
	}

	/** Returns all periodic triggers */
	public synchronized List<AnalysisTrigger> getPeriodicTriggers() {
		return new ArrayList<>(periodicTriggers);
	}

	/** Returns all external data triggers */
	public synchronized List<AnalysisTrigger> getExternalDataTriggers() {
		return new ArrayList<>(externalDataTriggers);
	}

	/** Returns all triggers that are parallel privileged.*/
	public synchronized List<ITrigger> getParallelPrivilegedTriggers() {
		return parallelPrivilegedTriggers;
	}

	/** Get names of all delta stores */
	public synchronized Set<String> getAllDeltaStores() {
		// These are exactly the stores that some loaded trigger expects as an input delta.
		return new HashSet<>(triggersByDelta.getKeys());
	}

	/** Get all triggers that consume the given store */
	public synchronized List<AnalysisTrigger> getTriggersConsumingDelta(String storeName) {
		return triggersByDelta.getCollectionOrEmpty(storeName);
	}

	/** Reload all triggers. */
	public synchronized void reload() {
		periodicTriggers.clear();
		externalDataTriggers.clear();
		parallelPrivilegedTriggers.clear();
		triggersByName.clear();
		triggersByDelta.clear();

		try {
			loadTriggers();
		} catch (StorageException | TriggerCompilationException e) {
			LOGGER.error("Reloading of trigger data failed: " + e.getMessage(), e);
		}
	}
}
