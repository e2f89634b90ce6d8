/*
 * Runs one comparison job. The job parameter names a stored InstanceComparisonComputation: execute
 * loads it, reads the local snapshot from the snapshot index and fetches the remote one over HTTP.
 * It then either reschedules itself through waitForSnapshots, or fills the results with compare
 * and marks success, or records a failure. execute saves the comparison at its end; the waiting
 * path returns before that, and only a timed-out wait saves the comparison itself. When the remote
 * snapshot ID carries the legacy prefix, fetchRemoteSnapshot builds a projects-only snapshot and
 * compare checks keys only. isLegacyInstance recognises such instances by a 404 from their
 * snapshot ID list.
 */
package com.melnevo.index.admin.instance_comparison.comparison;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.admin.instance_comparison.EInstanceComparisonStatus;
import com.melnevo.index.admin.instance_comparison.snapshot.InstanceComparisonSnapshotCreation;
import com.melnevo.index.admin.instance_comparison.snapshot.InstanceComparisonSnapshotCreationIndex;
import com.melnevo.index.admin.instance_comparison.snapshot.InstanceComparisonSnapshotCreationTrigger;
import com.melnevo.index.admin.instance_import.InstanceCredentials;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.trigger.MaintenanceTriggerBase;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.HttpRequest;
import org.solmerio.engine.service.shared.client.IDeserializationFormat;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.client.ServiceClientUris;

/**
 * Maintenance trigger that computes the comparison whose ID is the job parameter: it fetches the remote snapshot
 * and compares it with the local one, contributor by contributor. While a snapshot is still being created, the job
 * schedules itself again.
 */
public class InstanceComparisonComputationTrigger extends MaintenanceTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Prefix of the snapshot IDs used for remote instances without the instance comparison API. */
	private static final String LEGACY_SNAPSHOT_PREFIX = "legacy-";

	/** How long the computation waits for unfinished snapshots. */
	private static final Duration MAX_WAITING_TIME = Duration.ofDays(1);

	/** Pause before the job schedules itself again while waiting for the remote snapshot. */
	private static final long WAIT_MILLIS = 10_000;

	/**
	 * Precondition: the job parameter is a comparison ID. A StorageException propagates and
	 * nothing is saved, while service and runtime errors become a stored FAILURE.
	 */
	@Override
	public void execute() throws StorageException {
		String comparisonId = jobDescriptor.getParameter();
		InstanceComparisonComputationIndex comparisonIndex = indexLayer
				.openGlobalIndex(InstanceComparisonComputationIndex.class);
		InstanceComparisonComputation comparison = comparisonIndex.getValue(comparisonId);
		// An unknown ID is only logged, and nothing is written to the index.
		if (comparison == null) {
			LOGGER.error("Instance comparison " + comparisonId + " not found.");
			return;
		}
		InstanceComparisonComputationOptions options = comparison.getOptions();
		try {
			InstanceComparisonSnapshotCreation localSnapshot = indexLayer
					.openGlobalIndex(InstanceComparisonSnapshotCreationIndex.class)
					.getValue(options.getLocalSnapshotId());
			// The local snapshot is checked before the remote call, so a missing one fails the
			// comparison without any network request.
			if (localSnapshot == null) {
				throw new IllegalStateException("Local snapshot " + options.getLocalSnapshotId() + " not found.");
			}
			InstanceComparisonSnapshotCreation remoteSnapshot = fetchRemoteSnapshot(options);
			// If either snapshot is still IN_PROGRESS, the job waits; returning here skips the
			// final save.
			if (localSnapshot.getStatus() == EInstanceComparisonStatus.IN_PROGRESS
					|| remoteSnapshot.getStatus() == EInstanceComparisonStatus.IN_PROGRESS) {
				waitForSnapshots(comparison);
				return;
			}
			// The message uses the local error when it is set, and otherwise the remote one.
			if (localSnapshot.getStatus() == EInstanceComparisonStatus.FAILURE
					|| remoteSnapshot.getStatus() == EInstanceComparisonStatus.FAILURE) {
				throw new IllegalStateException("A compared snapshot failed: "
						+ (localSnapshot.getError() != null ? localSnapshot.getError() : remoteSnapshot.getError()));
			}
			// Legacy mode is chosen by the same prefix test that fetchRemoteSnapshot uses.
			compare(comparison, localSnapshot, remoteSnapshot,
					options.getRemoteSnapshotId().startsWith(LEGACY_SNAPSHOT_PREFIX));
			comparison.setSuccess();
		} catch (ServiceCallException | RuntimeException e) {
			LOGGER.error("Instance comparison " + comparisonId + " failed: " + e.getMessage(), e);
			comparison.setFailure(e.getMessage());
		}
		// Saves both outcomes, SUCCESS and a caught FAILURE; until here the comparison had changed
		// only in memory.
		comparisonIndex.setValue(comparisonId, comparison);
	}

	/** Schedules this job again, or fails the comparison once it waited too long. */
	private void waitForSnapshots(InstanceComparisonComputation comparison) throws StorageException {
		// createdOn is set when the comparison object is made, so the day counts from the request.
		// Example: 25 hours later the difference is 90,000,000 ms, which exceeds 86,400,000, so
		// the comparison fails "within 24 hours".
		if (System.currentTimeMillis() - comparison.getCreatedOn() > MAX_WAITING_TIME.toMillis()) {
			comparison.setFailure("The snapshots were not finished within " + MAX_WAITING_TIME.toHours() + " hours.");
			// execute returns right after waiting, so this path must save the failure itself.
			indexLayer.openGlobalIndex(InstanceComparisonComputationIndex.class).setValue(comparison.getId(),
					comparison);
			return;
		}
		try {
			Thread.sleep(WAIT_MILLIS);
		} catch (InterruptedException e) {
			// Restores the interrupt flag and still reschedules, so an interrupt only shortens the
			// pause.
			Thread.currentThread().interrupt();
		}
		// Queues a copy of this job descriptor with a new scheduling reason; each rerun fetches
		// the remote snapshot again.
		SchedulerCommunicator.scheduleExternalJob(indexLayer,
				jobDescriptor.copyWithNewSchedulingReason("Waiting for the snapshots of comparison '"
						+ comparison.getId() + "'."));
	}

	/** Fills the comparison's results. */
	private static void compare(InstanceComparisonComputation comparison, InstanceComparisonSnapshotCreation local,
			InstanceComparisonSnapshotCreation remote, boolean legacy) {
		// For a legacy instance, the name is its server URL and the version is VERSION_5_2_0.
		comparison.setRemoteInstance(remote.getInstanceName(), remote.getMelnevoVersion());
		// The sorted union gives one result per contributor in name order. Example: local {a, b}
		// and remote {b, c} give a, b, c. A side that lacks a contributor is passed as null, and
		// compare treats it as empty.
		TreeSet<String> globalContributors = new TreeSet<>(local.getGlobalComparisonInputs().keySet());
		globalContributors.addAll(remote.getGlobalComparisonInputs().keySet());
		for (String contributor : globalContributors) {
			// In legacy mode only keys count, because the built remote snapshot maps every project
			// to an empty string.
			comparison.getGlobalResults().add(new InstanceComparisonResultBase(contributor,
					InstanceComparisonResultBase.compare(local.getGlobalComparisonInputs().get(contributor),
							remote.getGlobalComparisonInputs().get(contributor), legacy)));
		}
		// A legacy snapshot has no per-project inputs, so the project results and processed
		// projects stay empty.
		if (legacy) {
			return;
		}
		TreeSet<String> projects = new TreeSet<>(local.getProjectComparisonInputs().keySet());
		projects.addAll(remote.getProjectComparisonInputs().keySet());
		for (String project : projects) {
			// When a project exists on one side only, the other side gets an empty map, so each of
			// its contributors reports all of that side's keys.
			Map<String, TreeMap<String, String>> localInputs = local.getProjectComparisonInputs()
					.getOrDefault(project, new TreeMap<>());
			Map<String, TreeMap<String, String>> remoteInputs = remote.getProjectComparisonInputs()
					.getOrDefault(project, new TreeMap<>());
			TreeSet<String> contributors = new TreeSet<>(localInputs.keySet());
			contributors.addAll(remoteInputs.keySet());
			for (String contributor : contributors) {
				// Values are compared here as well, and each result is added under its project
				// key.
				comparison.getProjectResultsByProject().add(project, new ProjectComparisonResult(project, contributor,
						InstanceComparisonResultBase.compare(localInputs.get(contributor),
								remoteInputs.get(contributor), false)));
			}
			// Projects are recorded in sorted order, after their results.
			comparison.getProcessedProjects().add(project);
		}
	}

	/**
	 * Fetches the remote snapshot. For a legacy instance, a snapshot of its project list is built from its project
	 * aliases.
	 */
	private static InstanceComparisonSnapshotCreation fetchRemoteSnapshot(
			InstanceComparisonComputationOptions options) throws ServiceCallException {
		ServerDetails serverDetails = options.getRemoteInstanceCredentials().toServerDetails();
		if (options.getRemoteSnapshotId().startsWith(LEGACY_SNAPSHOT_PREFIX)) {
			// The alias list is requested with the URI for VERSION_5_2_0.
			List<String> projects = HttpRequest.with(serverDetails, HttpRequest.get(
					IDeserializationFormat.fromJsonList(String.class),
					ServiceClientUris.getGlobal("projects/aliases", serverDetails,
							EMelnevoVersion.VERSION_5_2_0.toVersionObject())));
			// The built snapshot has null options, the server URL as its instance name and
			// VERSION_5_2_0 as its version.
			InstanceComparisonSnapshotCreation snapshot = new InstanceComparisonSnapshotCreation(
					options.getRemoteSnapshotId(), null, serverDetails.getUrl(),
					EMelnevoVersion.VERSION_5_2_0.toVersionObject());
			TreeMap<String, String> projectInputs = new TreeMap<>();
			// Each project becomes a key with an empty value.
			projects.forEach(project -> projectInputs.put(project, ""));
			snapshot.getGlobalComparisonInputs().put(InstanceComparisonSnapshotCreationTrigger.PROJECTS_CONTRIBUTOR,
					projectInputs);
			// Marked SUCCESS at once, so execute never waits on a legacy remote snapshot.
			snapshot.setSuccess();
			return snapshot;
		}
		// A regular instance returns its stored snapshot, whose status may still be IN_PROGRESS or
		// FAILURE.
		return HttpRequest.with(serverDetails,
				HttpRequest.get(IDeserializationFormat.fromJson(InstanceComparisonSnapshotCreation.class),
						ServiceClientUris.getGlobal("instance-comparison/snapshots/" + options.getRemoteSnapshotId(),
								serverDetails)));
	}

	/**
	 * Whether the remote instance lacks the instance comparison API (it answers 404 for the list of snapshot IDs).
	 */
	public static boolean isLegacyInstance(InstanceCredentials credentials) throws ServiceCallException {
		ServerDetails serverDetails = credentials.toServerDetails();
		try {
			// The response body is discarded; only whether the call succeeds matters.
			HttpRequest.with(serverDetails, HttpRequest.get(IDeserializationFormat.fromJsonList(String.class),
					ServiceClientUris.getGlobal("instance-comparison/snapshots/ids", serverDetails)));
			return false;
		} catch (ServiceCallException e) {
			// Only a 404 marks a legacy instance; any other failure, e.g. a 500, is rethrown.
			if (e.getStatusCode() == 404) {
				return true;
			}
			throw e;
		}
	}
}
