package com.melnevo.service.external.status;

import com.melnevo.service.external.input.SessionBasedExternalAnalysisServiceBase;
import com.melnevo.service.external.input.SessionBasedExternalAnalysisServiceQueryOptions;

import jakarta.ws.rs.WebApplicationException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.solmerio.engine.service.api.util.BodyPartWrapper;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jetty.http.HttpMethod;

/** Manager for the status log that is shown in the status details */
public class ExternalAnalysisStatusLogManager {

	/** Amount of characters in report files shown in the processing message */
	private static final int REPORT_FILE_CONTENTS_MAX_BYTES_COUNT = 300;
	/**
	 * Messages are kept in the order they are logged. getProcessingMessages returns this list
	 * itself, so callers see later additions and can modify it.
	 */
	private final List<String> processingMessages = new ArrayList<>();

	/** Logs an error that occurred during processing of a service call */
	public void logError(WebApplicationException e) {
		// The HTTP status of the exception is recorded as its own line, before the message.
		processingMessages.add("Service returned with status " + e.getResponse().getStatus());
		processingMessages.add("Application error: " + e.getMessage());
	}

	/** Logs an unknown server error that occurred during processing of a service call */
	public void logError(Throwable e) {
		// Only the message is logged, without the exception type or stack trace. A null message
		// appears as "null".
		processingMessages.add("Server error: " + e.getMessage());
	}

	/** Logs the successful completion of a service call */
	public void logSuccess() {
		processingMessages.add("Service returned successfully");
	}

	/** Logs the start of an upload step */
	public void logUploadStepInitiation(Class<? extends SessionBasedExternalAnalysisServiceBase> initiatingService,
										User initiatingUser) {
		// The timestamp is taken when the message is added, using Date's default string form in
		// the server's time zone.
		processingMessages.add("Initiated upload step using service " + initiatingService.getSimpleName() +
				" by user " + initiatingUser.getUsername() + " at " + new Date());
	}

	/** Logs the session ID parameter of an upload step */
	public void logSessionId(String sessionId) {
		processingMessages.add("Parameter session: " + sessionId);
	}

	/** Logs the creation of a session. */
	public void logSessionCreation(String sessionId) {
		processingMessages.add("Created session with ID " + sessionId);
	}

	/** Logs fetching of a session. */
	public void logSessionFetch(String sessionId) {
		processingMessages.add("Fetched session with ID " + sessionId);
	}

	/** Logs committing of a session. */
	public void logSessionCommit(String sessionId) {
		processingMessages.add("Committed session with session ID " + sessionId);
	}

	/** Logs the HTTP method name */
	public void logHttpMethod(HttpMethod method) {
		processingMessages.add("HTTP Method: " + method.asString());
	}

	/** Logs a parameter */
	public void logParameter(String parameterName, String parameterValue) {
		processingMessages.add("Parameter " + parameterName + ": " + parameterValue);
	}

	/** Logs query parameters */
	public void logParameters(HttpMethod method, SessionBasedExternalAnalysisServiceQueryOptions parameters) {
		// The HTTP method is logged first, then one line per query parameter. The commit is logged
		// under the name "t". Null values show up as "null" through string concatenation.
		logHttpMethod(method);
		processingMessages.add("Parameter t: " + parameters.getCommit());
		processingMessages.add("Parameter repository: " + parameters.getRepository());
		processingMessages.add("Parameter revision: " + parameters.getRevision());
		processingMessages.add("Parameter message: " + parameters.getUploadMessage());
		processingMessages.add("Parameter partition: " + parameters.getPartition());
		processingMessages.add("Parameter movetolastcommit: " + parameters.isMoveToLastCommit());
	}

	/** Logs reports */
	public void logReports(List<BodyPartWrapper> bodyParts) {
		for (BodyPartWrapper bodyPartWrapper : bodyParts) {
			// Each report body is cut to 300 characters with trailing dots, so large reports do
			// not fill the status log. One message is added per body part, and an empty list adds
			// none.
			String parameterValue = StringUtils.truncateWithThreeDots(bodyPartWrapper.getBodyPart(),
					REPORT_FILE_CONTENTS_MAX_BYTES_COUNT);
			processingMessages.add("Parameter report: " + parameterValue);
		}
	}

	/** Returns the processing messages */
	public List<String> getProcessingMessages() {
		return processingMessages;
	}

}
