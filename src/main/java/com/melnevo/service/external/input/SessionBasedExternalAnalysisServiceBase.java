package com.melnevo.service.external.input;

import com.google.common.base.Preconditions;
import com.melnevo.index.external.DelayedExternalUploadIntegrationTrigger;
import com.melnevo.index.external.ExternalAnalysisPartitionIndex;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.LateExternalUploadScheduleOption;
import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;
import com.melnevo.index.external.input.IntegrateImportedAnalysisResultsTrigger;
import com.melnevo.index.external.status.EExternalAnalysisProcessingStatus;
import com.melnevo.index.external.status.ExternalAnalysisProcessingStepInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusInfo;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;
import com.melnevo.service.external.status.ExternalAnalysisStatusLogManager;
import com.melnevo.service.upload.base.ExternalUploadServiceBase;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.WebApplicationException;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.util.IExternalUploadRequestPart;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoFindings;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jetty.http.HttpMethod;

/**
 * Base class for custom external analysis service endpoints.
 */
public abstract
		class SessionBasedExternalAnalysisServiceBase<S extends SessionBasedExternalAnalysisServiceQueryOptions>
		extends ExternalUploadServiceBase<S> {

	/** Parameter name for session. */
	public static final String SESSION_PARAMETER_NAME = "session";

	/** Name of the lock acquired during session adjustment. */
	private static final String SESSION_LOCK_NAME = "session-adjustment-lock";

	/** Parameter value for automatically creating a session. */
	public static final String AUTO_CREATE_SESSION_PARAMETER = "auto-create";

	/** Error returned when no session is found. */
	public static final String SESSION_ID_NOT_FOUND_ERROR = "No session with provided id found.";

	/** Error returned when attempting to modify a committed session. */
	public static final String SESSION_DOES_NOT_EXIST_ERROR = "Session has been committed or deleted.";

	/** Error returned when a different upload message is given than during session creation. */
	public static final String MODIFIED_UPLOAD_MESSAGE_ERROR = "Provided upload message is different from the one used to create the session.";

	/** Error returned when a different partition name is given than during session creation. */
	public static final String MODIFIED_PARTITION_NAME_ERROR = "Provided partition name is different from the one used to create the session.";

	/** Error returned when no partition name is given. */
	public static final String NO_PARTITION_NAME_PROVIDED_ERROR = "Partition name not provided.";

	/**
	 * getOpenSession appends " <id> found!" to this prefix.
	 */
	public static final String NO_SESSION_FOUND_EXCEPTION_MESSAGE_PREFIX = "No session with ID";

	/** Buffer log manager for store logs. */
	protected ExternalAnalysisStatusLogManager logManager = new ExternalAnalysisStatusLogManager();

	/** {@inheritDoc} */
	@Override
	protected IStore openExternalResultRawStore() throws StorageException {
		// Raw external results are stored in the project store named "external-analysis-results".
		return openStoreInProject("external-analysis-results", ExternalAnalysisResultIndex.class);
	}

	/**
	 * Processes the provided request parts within a session and stores the upload status.
	 */
	protected final ExternalAnalysisSessionInfo process(HttpMethod method,
			List<IExternalUploadRequestPart> requestBodyParts, S parameters, String sessionId)
			throws StorageException {

		// A null session ID is rejected with IllegalArgumentException before anything is logged or
		// any index is opened.
		Preconditions.checkArgument(sessionId != null, "Session ID must be part of URL or set to auto-create");

		// Logging starts first so these entries are part of the processing messages stored with
		// the status.
		logManager.logUploadStepInitiation(this.getClass(), getUser());
		logManager.logSessionId(sessionId);
		logManager.logParameters(method, parameters);

		ExternalAnalysisStatusIndex statusIndex = openProjectIndex(ExternalAnalysisStatusIndex.class, null);

		ExternalAnalysisImportSessionIndex sessionIndex = openProjectIndex(ExternalAnalysisImportSessionIndex.class,
				null);

		// Get or create session
		ExternalAnalysisSessionInfo session = getOrCreateSession(parameters, sessionId, sessionIndex);
		// This check runs before the try block, so a rejection here throws without deleting the
		// session or storing a status.
		checkParameters(session, parameters);

		// From here on, all failures result in deletion of the session in order to cleanup
		// partial session data.
		try {
			processRequest(session, sessionIndex, requestBodyParts, parameters);

			// Only auto-created sessions are committed here. Sessions given by ID stay open and
			// must be committed through commitSession(String, ...).
			if (sessionId.equals(AUTO_CREATE_SESSION_PARAMETER)) {
				commitSession(session, sessionIndex);
			}

			logManager.logSuccess();

			storeStatus(statusIndex, session, true);
			return session;
		} catch (WebApplicationException | StorageException e) {
			logManager.logError(e);

			if (session != null) {
				deleteSession(session.getSessionId(), sessionIndex);
			}

			// The failed step is recorded under the session commit.
			storeStatus(statusIndex, session, false);
			throw e;
		}
	}

	/**
	 * Processes the request. Implementors must be aware that the session is deleted upon failure of this method.
	 */
	protected abstract void processRequest(ExternalAnalysisSessionInfo session,
			ExternalAnalysisImportSessionIndex sessionIndex, List<IExternalUploadRequestPart> externalData,
			S parameters) throws StorageException;

	/**
	 * Returns the findings infos, one per file, of the given new findings and those the session's partition holds at
	 * the session's commit: an upload replaces the partition, so these are uploaded again, and keep their IDs. The file
	 * of the given change of tracked findings gets only the change, as the change keeps that file's other findings.
	 */
	protected ExternalAnalysisImportInfos createPartitionFindingsInfos(ExternalAnalysisSessionInfo session,
			ListMap<String, DetachedFinding> newFindingsByPath, @Nullable ExternalAnalysisImportInfoFindings change)
			throws StorageException {
		ListMap<String, DetachedFinding> findingsByPath = new ListMap<>();
		CommitDescriptor commit = session.getCommit();
		PairList<String, ArrayList<TrackedFinding>> trackedFindings = openProjectIndex(TrackedFindingsIndex.class,
				HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp())).getAllEntries();
		for (int i = 0; i < trackedFindings.size(); i++) {
			for (TrackedFinding finding : trackedFindings.getSecond(i)) {
				if (session.getPartition().equals(finding.getFindingIndexPartition())) {
					findingsByPath.add(trackedFindings.getFirst(i), finding);
				}
			}
		}
		findingsByPath.addAll(newFindingsByPath);
		ExternalAnalysisImportInfos infos = new ExternalAnalysisImportInfos();
		for (String uniformPath : findingsByPath.getKeys()) {
			if (change == null || !uniformPath.equals(change.getUniformPath())) {
				infos.addInfo(new ExternalAnalysisImportInfoFindings(uniformPath,
						new ArrayList<>(findingsByPath.getCollection(uniformPath))));
			}
		}
		if (change != null) {
			infos.addInfo(change);
		}
		return infos;
	}

	/**
	 * Returns the session for the given session ID or creates a new one if set to
	 * {@link #AUTO_CREATE_SESSION_PARAMETER}. If no session is found for a non automatically created session, a
	 * {@link NotFoundException} is thrown.
	 *
	 * @see #SESSION_PARAMETER_NAME
	 */
	private ExternalAnalysisSessionInfo getOrCreateSession(S parameters, String sessionId,
			ExternalAnalysisImportSessionIndex sessionIndex) throws StorageException,
			BadRequestException {
		// Only auto-created sessions require a partition. Existing sessions accept requests
		// without one.
		if (sessionId.equals(AUTO_CREATE_SESSION_PARAMETER)) {
			requirePartition(parameters);
			return createSession(parameters, sessionIndex);
		}
		return getOpenSession(sessionId, sessionIndex);
	}

	/**
	 * Creates a new session to store external analyzer data under.
	 */
	protected ExternalAnalysisSessionInfo createSession(S parameters,
			ExternalAnalysisImportSessionIndex sessionIndex) throws BadRequestException, StorageException {

		// One global lock covers the search for a free commit and the session creation. Without
		// it, two concurrent requests could both pick the same free timestamp.
		Lock lock = serviceInfo.getLockProvider().obtainLock(SESSION_LOCK_NAME);
		lock.lock();
		try {
			// The trimmed partition is the value validated and stored in the session.
			String partition = parameters.getPartition().trim();
			ExternalAnalysisPartitionIndex.validatePartitionName(partition);

			CommitDescriptor resolvedSessionCommit = getUploadCommit(parameters);

			resolvedSessionCommit = getCorrectedCommit(resolvedSessionCommit, true);

			// Each session needs its own commit, because sessions are looked up by commit.
			resolvedSessionCommit = getUniqueSessionCommit(resolvedSessionCommit, sessionIndex);

			ExternalAnalysisSessionInfo session = sessionIndex.createSessionInfoForCommit(resolvedSessionCommit,
					getUser().getUsername(), parameters.getUploadMessage(), partition, parameters.isMoveToLastCommit());
			logManager.logSessionCreation(session.getSessionId());

			return session;
		} finally {
			lock.unlock();
		}
	}

	private ExternalAnalysisSessionInfo getOpenSession(String sessionId,
			ExternalAnalysisImportSessionIndex sessionIndex) throws StorageException {
		ExternalAnalysisSessionInfo session = sessionIndex.getSessionInfo(sessionId)
				.orElseThrow(() -> new NotFoundException(NO_SESSION_FOUND_EXCEPTION_MESSAGE_PREFIX + " " + sessionId
						+ " found!"));
		logManager.logSessionFetch(session.getSessionId());
		// A session that exists but is committed or deleted is answered with 400, not 404.
		if (!session.isOpen()) {
			throw new BadRequestException("Session " + sessionId + " has been committed or deleted!");
		}
		return session;
	}

	/**
	 * Commits the open session with the given ID.
	 */
	protected ExternalAnalysisSessionInfo commitSession(String sessionId,
			ExternalAnalysisImportSessionIndex sessionIndex) throws NotFoundException, StorageException {
		ExternalAnalysisSessionInfo session = getOpenSession(sessionId, sessionIndex);
		commitSession(session, sessionIndex);
		return session;
	}

	private void commitSession(ExternalAnalysisSessionInfo session,
			ExternalAnalysisImportSessionIndex sessionIndex)
			throws StorageException {
		logManager.logSessionCommit(session.getSessionId());

		// The committed state is persisted before any integration job is scheduled.
		session.setCommitted();
		sessionIndex.markSessionAsCommitted(session);

		// Late uploads with a configured upload schedule are not scheduled here; only a warning is
		// logged.
		if (isLateUpload(session) && isLateUploadScheduleOptionConfigured()) {
			LOGGER.warn("Delaying late external upload: " + session);
		} else if (sessionIndex.markSessionAsScheduled(session)) {
			scheduleIntegrationJob(session);
		}
	}

	/**
	 * Delete an existing session from the session index without merging the data into the indexed analysis result.
	 *
	 * @throws StorageException If deleting the session fails.
	 * @throws NotFoundException If the session does not exist.
	 */
	protected static ExternalAnalysisSessionInfo deleteSession(String sessionId,
			ExternalAnalysisImportSessionIndex sessionIndex) throws StorageException, NotFoundException {
		ExternalAnalysisSessionInfo sessionInfo = sessionIndex.getSessionInfo(sessionId)
				.orElseThrow(() -> new NotFoundException("Session with ID '" + sessionId + "' does not exist."));

		// The session info must be read first because the commit to delete comes from it.
		sessionIndex.deleteCommit(sessionInfo.getCommit());
		sessionIndex.deleteSession(sessionId);
		return sessionInfo;
	}

	private boolean isLateUpload(ExternalAnalysisSessionInfo session) throws StorageException {
		long timestamp = session.getCommit().getTimestamp();
		RepositoryLogIndex repositoryLogIndex = openProjectIndex(RepositoryLogIndex.class, null);
		long latestCommitTimestamp = repositoryLogIndex.getNewestTimestamp();
		ServerOptionIndex serverOptionIndex = IndexUtils.openServerOptionIndex(getGlobalStorageSystem());
		int ageThresholdMinutes = LateExternalUploadScheduleOption.getAgeThreshold(serverOptionIndex);
		// Example: newest commit at 10:00 with a 60-minute threshold. A session commit at 08:59 is
		// late, while one at exactly 09:00 is not.
		return timestamp < latestCommitTimestamp - Duration.ofMinutes(ageThresholdMinutes).toMillis();
	}

	private boolean isLateUploadScheduleOptionConfigured() throws StorageException {
		ServerOptionIndex serverOptionIndex = IndexUtils.openServerOptionIndex(getGlobalStorageSystem());
		String uploadSchedule = LateExternalUploadScheduleOption.getUploadSchedule(serverOptionIndex);
		return !StringUtils.isEmpty(uploadSchedule);
	}

	private void scheduleIntegrationJob(ExternalAnalysisSessionInfo session) throws StorageException {
		// The lock is shared by all requests for this trigger, making the check and the scheduling
		// atomic. This prevents two jobs for the same commit.
		Lock lock = serviceInfo.getLockProvider().obtainLock(IntegrateImportedAnalysisResultsTrigger.class.getName());
		lock.lock();
		try {
			if (!DelayedExternalUploadIntegrationTrigger.isIntegrateTriggerAlreadyScheduled(session.getCommit(),
					serviceInfo.getIndexLayer(), serviceInfo.getInternalId())) {
				JobDescriptor integrationJob = new JobDescriptor(serviceInfo.getInternalId(),
						serviceInfo.getPrimaryPublicId(), IntegrateImportedAnalysisResultsTrigger.class,
						session.getCommit(), "External analysis results were uploaded.");
				SchedulerCommunicator.scheduleExternalJob(getIndexLayer(), integrationJob);
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Creates an {@link ExternalAnalysisStatusInfo} for the current status and stores it to the index.
	 */
	protected void storeStatus(ExternalAnalysisStatusIndex statusIndex, ExternalAnalysisSessionInfo session,
			boolean success) throws StorageException {
		// Without a session commit there is no key to store the status under.
		if (session == null || session.getCommit() == null) {
			LOGGER.error("Failed to store status as no session was created before the first error!");
			return;
		}

		CommitDescriptor sessionCommit = session.getCommit();
		ExternalAnalysisStatusInfo status = statusIndex.getStatus(sessionCommit);
		// Only the first upload for a commit creates the status and adds its partition. Later
		// uploads for the same commit append a step and overwrite the message.
		if (status == null) {
			status = new ExternalAnalysisStatusInfo(sessionCommit, true, session.getUploadTimestamp());
			status.addPartition(session.getPartition());
		}
		status.setMessage(session.getMessage());
		ExternalAnalysisProcessingStepInfo step = new ExternalAnalysisProcessingStepInfo(
				EExternalAnalysisProcessingStatus.UPLOADED,
				success);
		// The step carries every message logged during this request.
		step.addMessages(logManager.getProcessingMessages());
		status.addProcessingStep(step);
		statusIndex.updateStatus(status);
	}

	/** Returns the first timestamp on/after the specified one without a session. */
	private static CommitDescriptor getUniqueSessionCommit(CommitDescriptor commit,
			ExternalAnalysisImportSessionIndex sessionIndex) throws StorageException {
		// Example: if sessions exist at t and at its incremented timestamp, the next incremented
		// timestamp is returned.
		while (sessionIndex.getSessionIdByCommit(commit) != null) {
			commit = commit.cloneWithIncrementedTimestamp();
		}
		return commit;
	}

	/** Validates provided parameters against the ones passed during session creation */
	private static void checkParameters(ExternalAnalysisSessionInfo sessionInfo,
			SessionBasedExternalAnalysisServiceQueryOptions parameters) {
		String uploadMessage = parameters.getUploadMessage();
		// A null upload message and the default "External analysis data upload" are exempt from
		// the comparison, so callers may omit it.
		if (uploadMessage != null && !uploadMessage.equals("External analysis data upload") &&
				!parameters.getUploadMessage().equals(sessionInfo.getMessage())) {
			throw new BadRequestException(
					"Provided upload message is different from the one used to create the session! Either provide the same upload message or skip it.");
		}

		String partition = parameters.getPartition();
		// A null partition skips the comparison. A given one, once trimmed, must match the stored
		// session partition.
		if (partition != null && !partition.trim().equals(sessionInfo.getPartition())) {
			throw new BadRequestException(
					"Provided partition name is different from the one used to create the session! Either provide the same partition name or skip it.");
		}
	}

	/** Validates that a partition was set in the parameters. */
	protected void requirePartition(S parameters) {
		// Only null is rejected here. A blank name passes and is checked by validatePartitionName
		// after trimming.
		if (parameters.getPartition() == null) {
			throw new BadRequestException("Partition name must be provided.");
		}
	}
}
