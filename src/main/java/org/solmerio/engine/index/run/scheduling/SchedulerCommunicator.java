package org.solmerio.engine.index.run.scheduling;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.trigger.MaintenanceTriggerBase;
import org.solmerio.engine.index.run.progress.AnalysisProgressIndexBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ESchedulerCommand;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * This class is used to communicate with {@link SchedulingData} to change it
 * in some way (e.g. to reload triggers or force scheduling a job).
 */
public class SchedulerCommunicator {

	/** The separator used in scheduler commands. */
	private static final String SEPARATOR = ":";

	/** The message channel on which these commands are communicated. */
	/* package */static final String COMMAND_CHANNEL = "scheduler-commands";

	/** Reload all triggers. */
	public static void sendReloadCommand(IMessageBroker messageBroker, InternalProjectId projectId) {
		// Without a project this sends the bare command name, which the receiver treats as a
		// reload of all projects.
		sendSchedulerCommand(messageBroker, projectId, ESchedulerCommand.RELOAD.name());
	}

	/** Force scheduling of a job. */
	public static void sendSetJobReadyCommand(IMessageBroker messageBroker, InternalProjectId projectId,
			CommitDescriptor commitDescriptor, String triggerName) {
		// This builds "SET_JOB_READY:<trigger>:<commit>", and the project is appended below.
		// Parsing splits on every ':' and expects exactly four parts, so neither the trigger name
		// nor the commit string may contain the separator.
		sendSchedulerCommand(messageBroker, projectId,
				ESchedulerCommand.SET_JOB_READY.name() + SEPARATOR + triggerName + SEPARATOR + commitDescriptor);
	}

	/**
	 * Sends a bare scheduler command, where projectId is null if this applies
	 * to *any* project.
	 */
	public static void sendSchedulerCommand(IMessageBroker messageBroker, ESchedulerCommand command,
			@Nullable InternalProjectId projectId) {
		sendSchedulerCommand(messageBroker, projectId, command.name());
	}

	/**
	 * Sends a scheduler command, where projectId is null if this applies to
	 * *any* project.
	 */
	private static void sendSchedulerCommand(IMessageBroker messageBroker, InternalProjectId projectId,
			String message) {
		// The project id is always the last part, and the parser relies on that. For SET_JOB_READY
		// it must not be null, or only three parts arrive and parsing fails.
		if (projectId != null) {
			message += SEPARATOR + projectId;
		}
		messageBroker.sendMessage(COMMAND_CHANNEL, message);
	}

	/**
	 * Parses the given raw scheduler command.
	 * <p>
	 * The project is only given if this applies only to one project. Otherwise,
	 * it is <code>null</code>.
	 */
	/* package */static Pair<ESchedulerCommand, @Nullable Object> parseSchedulerCommand(String rawMessage) {
		// For example, "RELOAD:p1" splits into ["RELOAD", "p1"] and a plain "RELOAD" into
		// ["RELOAD"].
		String[] parts = rawMessage.split(SEPARATOR);

		// The assertion below rejects any name that does not resolve to a command.
		ESchedulerCommand command = EnumUtils.valueOf(ESchedulerCommand.class, parts[0]);

		CCSMAssert.isNotNull(command, "Invalid scheduler command " + parts[0]);

		Object parameter;
		switch (command) {
		case RELOAD:
			parameter = parseReloadCommandParameter(parts);
			break;
		case SET_JOB_READY:
			parameter = parseSetJobReadyParameters(parts);
			break;
		default:
			// Reached only if a command constant is added without a case here.
			throw new IncompatibleClassChangeError();
		}

		return Pair.createPair(command, parameter);
	}

	/** Parses the parameters of a reload command. */
	private static @Nullable String parseReloadCommandParameter(String[] parts) {
		// Any other part count reads as a reload of all projects. That includes a project id that
		// itself contains the separator.
		if (parts.length == 2) {
			return parts[1];
		}
		return null;
	}

	/** Parses the parameters for a set job ready command. */
	private static SchedulingData.SetJobReadyParameters parseSetJobReadyParameters(String[] parts) {
		int numExpectedArguments = 4;
		CCSMAssert.isTrue(parts.length == numExpectedArguments,
				() -> String.format("Expected only %s parts, but received [%s].", numExpectedArguments + 1,
						String.join(", ", parts)));

		// Part order is command, trigger name, commit, project, as built by
		// sendSetJobReadyCommand.
		return new SchedulingData.SetJobReadyParameters(new InternalProjectId(parts[3]),
				CommitDescriptor.fromStringRepresentation(parts[2]), parts[1]);
	}

	/** Allows to schedule an external job. */
	public static void scheduleExternalJob(IndexLayer indexLayer, JobDescriptor job) throws StorageException {
		AnalysisProgressIndexBase progressIndex = indexLayer.openProgressIndex(job.getInternalProjectId());
		scheduleExternalJob(progressIndex, indexLayer.getMessageBroker(), job);
	}

	/** Allows to schedule an external job. */
	public static void scheduleExternalJob(AnalysisProgressIndexBase progressIndex, IMessageBroker messageBroker,
			JobDescriptor job) throws StorageException {
		// Appends to the list named "externallyScheduledJobs" for the job's own project id.
		progressIndex.createDistributedDurableList("externallyScheduledJobs",
				job.getInternalProjectId(), messageBroker).add(job);
	}

	/**
	 * Allows to start an external trigger. The trigger will be scheduled to run
	 * immediately.
	 */
	public static void scheduleExternallyStartedTrigger(IndexLayer indexLayer, InternalProjectId projectId,
			String triggerName) throws StorageException {
		AnalysisProgressIndexBase progressIndex = indexLayer.openProgressIndex(projectId);
		scheduleExternallyStartedTrigger(progressIndex, projectId, indexLayer.getMessageBroker(), triggerName);
	}

	/**
	 * Allows to start an external trigger. The trigger will be scheduled to run
	 * immediately.
	 */
	private static void scheduleExternallyStartedTrigger(AnalysisProgressIndexBase progressIndex,
			InternalProjectId projectId, IMessageBroker messageBroker, String triggerName) throws StorageException {
		// Trigger names go to a list separate from external jobs, keyed by the given project id.
		progressIndex.createDistributedDurableList("externallyScheduledTriggers",
				projectId, messageBroker).add(triggerName);
	}

	/**
	 * Allows to schedule a maintenance trigger without a parameter.
	 */
	public static void scheduleMaintenanceTrigger(Class<? extends MaintenanceTriggerBase> triggerClass,
			String schedulingReason, IndexLayer indexLayer) throws StorageException {
		// The trigger is scheduled with a null parameter.
		scheduleMaintenanceTrigger(triggerClass, null, schedulingReason, indexLayer);
	}

	/** Allows to schedule a maintenance trigger. */
	public static void scheduleMaintenanceTrigger(Class<? extends MaintenanceTriggerBase> triggerClass,
			String parameter, String schedulingReason, IndexLayer indexLayer) throws StorageException {
		// Maintenance jobs always run under the maintenance pseudo-project, with both its internal
		// and its public id.
		JobDescriptor job = new JobDescriptor(SchedulingConstants.MAINTENANCE_PROJECT_INTERNAL_ID,
				SchedulingConstants.MAINTENANCE_PROJECT_PUBLIC_ID, triggerClass, null, parameter,
				schedulingReason);
		SchedulerCommunicator.scheduleExternalJob(indexLayer, job);
	}

}
