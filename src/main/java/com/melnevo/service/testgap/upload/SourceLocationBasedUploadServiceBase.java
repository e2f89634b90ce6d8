package com.melnevo.service.testgap.upload;

import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;
import com.melnevo.service.external.input.SessionBasedExternalAnalysisServiceBase;
import com.melnevo.service.external.input.SessionBasedExternalAnalysisServiceQueryOptions;
import com.melnevo.service.upload.base.ExternalUploadServiceUtils;

import eu.galriro.solmerio.engine.testgap.melnevo.SourceLocation;

import jakarta.ws.rs.BadRequestException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.util.BodyPartWrapper;
import org.solmerio.engine.service.api.util.IExternalUploadRequestPart;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoLineCoverage;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.eclipse.jetty.http.HttpMethod;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;

/**
 * This class is designed to be super class for service classes that upload coverage information that needs to be
 * assigned to source code regions, e.g., because the coverage information comes from an interpreted language.
 *
 * @param <T> The type for the resources that will be parsed from the provided report parts and later passed to the
 *            {@link #doMappingAndCreateImportInfos(HistoryAccessOption, Set, SessionBasedExternalAnalysisServiceQueryOptions)}
 *            method.
 */
public abstract class SourceLocationBasedUploadServiceBase<T, S extends SessionBasedExternalAnalysisServiceQueryOptions>
		extends SessionBasedExternalAnalysisServiceBase<S> {

	/**
	 * All parts are parsed before any mapping, so a bad part rejects the request before anything
	 * is written to the session.
	 */
	@Override
	protected void processRequest(ExternalAnalysisSessionInfo session,
								  ExternalAnalysisImportSessionIndex sessionIndex, List<IExternalUploadRequestPart> bodyParts,
								  S parameters) throws BadRequestException, StorageException {
		Set<T> ids = new HashSet<>();
		for (IExternalUploadRequestPart part : bodyParts) {
			// Every part must be a BodyPartWrapper, otherwise this cast throws ClassCastException.
			// processVersionBased always supplies wrappers.
			ids.addAll(parseReport((BodyPartWrapper) part));
		}
		// The mapping reads project indexes on the default branch at the session's commit.
		HistoryAccessOption historyAccessOption = ExternalUploadServiceUtils
				.getAccessOptionForDefaultBranch(session.getCommit());
		// Exactly one import-info batch is stored per request, whatever the number of parts.
		sessionIndex.insertAndMergeImportInfos(session,
				Collections.singletonList(doMappingAndCreateImportInfos(historyAccessOption, ids, parameters)));
	}

	/**
	 * This processes a version based upload request that is quite similar to the "auto-created session" support provided
	 * with the other endpoints, but the "version" parameter is not directly the {@code CommitDescriptor} to use,
	 * and therefore this service does not use the general functionality provided for these sessions. However, by logging
	 * into a hidden and auto-created session we can use the deletion functionality of the other endpoints as well as
	 * reusing existing logging functionality.
	 */
	protected void processVersionBased(S parameters, List<FormDataBodyPart> reports) throws StorageException,
			IOException {
		// Reports are logged before processing, so they are in the log even if mapping later
		// fails.
		List<BodyPartWrapper> bodyParts = readFormDataBodyParts(reports);
		logManager.logReports(bodyParts);
		// The copy is needed because a List<BodyPartWrapper> cannot be passed where a
		// List<IExternalUploadRequestPart> is expected. "auto-create" routes the upload into a
		// hidden, automatically created session.
		process(HttpMethod.POST, new ArrayList<>(bodyParts), parameters, "auto-create");
	}

	/**
	 * Parses the given body part provided by the client representing part of the coverage report into a
	 * set of objects of type {@code T}.
	 */
	protected abstract Set<T> parseReport(BodyPartWrapper bodyPartWrapper);

	/**
	 * Transforms the set of resources created by
	 * {@link #parseReport(BodyPartWrapper)} into
	 * {@link ExternalAnalysisImportInfos} using any additional data available in the version index as defined by
	 * the given parameters.
	 */
	protected abstract ExternalAnalysisImportInfos doMappingAndCreateImportInfos(HistoryAccessOption historyAccessOption,
			Set<T> ids, S parameters)
			throws StorageException;

	/**
	 * Creates the {@link VersionBasedExternalUploadServiceQueryOptions} for this upload request based on the query
	 * parameters provided with the request.
	 */
	protected VersionBasedExternalUploadServiceQueryOptions createParameters(String version, String message,
																			 String partition, UnresolvedCommitDescriptor commit) {
		// Only the version is logged here. Message, partition and commit are not.
		logManager.logParameter("version", version);

		VersionBasedExternalUploadServiceQueryOptions parameters = new VersionBasedExternalUploadServiceQueryOptions();
		parameters.setVersion(version);
		parameters.setUploadMessage(message);
		parameters.setPartition(partition);
		parameters.setCommit(commit);
		return parameters;
	}

	/**
	 * Creates a line coverage import info for the given coverage information.
	 */
	public static ExternalAnalysisImportInfoLineCoverage createImportInfo(long timestamp,
																		  String uniformPath, List<SourceLocation> locations) {
		LineCoverageInfo coverageInfo = new LineCoverageInfo(timestamp, true);
		for (SourceLocation location : locations) {
			// Region bounds are inclusive. Start 3 and end 5 marks lines 3, 4 and 5; if end is
			// below start, no line is added. Empty locations yield an info with no lines.
			for (int i = location.getRegion().getStart(); i <= location.getRegion().getEnd(); i++) {
				// Lines are only ever marked partially covered, never fully covered.
				coverageInfo.addLineCoverage(i, ELineCoverage.PARTIALLY_COVERED);
			}
		}
		return new ExternalAnalysisImportInfoLineCoverage(uniformPath, coverageInfo);
	}

}
