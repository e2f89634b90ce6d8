/*
 * Shared flow for endpoints that change one finding already tracked in the project: the finding is
 * looked up by the ID in the options at the options' commit, the subclass turns it into a findings
 * change for its file, and that change is merged with the session partition's other findings into
 * one set of import infos for the session.
 */
package com.melnevo.service.external.input;

import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import jakarta.ws.rs.NotFoundException;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.util.IExternalUploadRequestPart;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoFindings;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Service base that manages review findings in Melnevo.
 */
public abstract class ReviewFindingServiceBase<S extends ReviewFindingServiceQueryOptions> extends
		SessionBasedExternalAnalysisServiceBase<S> {

	private TrackedFinding getExistingFinding(ReviewFindingServiceQueryOptions parameters) throws StorageException {
		// The history access option is derived from the requested commit, so the finding is looked
		// up at that point in history.
		HistoryAccessOption historyOption = determineHistoryOption(parameters.getCommit());
		TrackedFindingsByIdIndex trackedFindingsByIdIndex = openProjectIndex(TrackedFindingsByIdIndex.class, historyOption);
		TrackedFinding trackedFinding = trackedFindingsByIdIndex.getValue(parameters.getFindingId());
		if (trackedFinding == null) {
			// NotFoundException is a web exception, so process catches it, deletes the new
			// session, stores a failed status and rethrows it as the request's 404.
			throw new NotFoundException("No such finding: " + parameters.getFindingId());
		}
		return trackedFinding;
	}

	@Override
	protected void processRequest(ExternalAnalysisSessionInfo session, ExternalAnalysisImportSessionIndex sessionIndex,
			List<IExternalUploadRequestPart> externalAnalysisResults, S parameters) throws StorageException {
		// The lookup runs after the session exists, so an unknown ID still creates a session,
		// which the failure path then removes.
		TrackedFinding trackedFinding = getExistingFinding(parameters);
		// The change of the single finding is uploaded with the partition's other findings.
		ExternalAnalysisImportInfos infos = createPartitionFindingsInfos(session, new ListMap<>(),
				createAnalysisImportInfoFindings(trackedFinding, parameters));
		sessionIndex.insertAndMergeImportInfos(session, Collections.singletonList(infos));
	}

	/**
	 * Called only with a finding the lookup found; the result is passed as the change, so its
	 * uniform path decides which file it replaces.
	 */
	protected abstract ExternalAnalysisImportInfoFindings createAnalysisImportInfoFindings(TrackedFinding trackedFinding, S parameters);

}
