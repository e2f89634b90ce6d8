/*
 * Accepts a JavaScript error posted by the Web UI, with no permission required, and records it as
 * a short summary entry plus a detailed entry. Both entries share one timestamp. If the reported
 * project resolves, they go to that project's error log; otherwise they go to the global one,
 * which also covers errors with no project at all. The user name stored with the entry is taken
 * through the service-logging rules.
 */
package com.melnevo.service.help;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;

import java.util.Optional;

import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.index.core.DetailedJavaScriptErrorLog;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.ProjectJavaScriptErrorLogIndex;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.ShortJavaScriptErrorLog;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.api.logging.ServiceLoggingRequestFilter;
import org.solmerio.engine.service.index.JavaScriptErrorIndex;
import org.solmerio.engine.service.timestamped.JavaScriptError;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateTimeUtils;

/**
 * Service to report JavaScript errors that occurred in the Web UI.
 */
@Path("api/logs/javascript-errors/report")
public class JavaScriptErrorReportService extends ApiBase {

	/**
	 * Reports a JavaScript error to the Melnevo JavaScript error log, either of the reported project or the global
	 * one.
	 */
	@Operation(summary = "Report JavaScript error",
			description = "Writes the given JavaScript error that occurred in the Web UI into the Melnevo's JavaScript error log.",
			tags = "Logging")
	@POST
	@RequiresNoPermission
	public void reportJavascriptError(
			@RequestBody JavaScriptError error) throws StorageException {
		// A single timestamp is taken so the short entry, the detailed entry and its event all
		// carry the same time.
		long timestamp = DateTimeUtils.millisNow();

		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);
		Optional<ProjectInfo> projectInfo;
		// A missing project skips the lookup. A project name that does not resolve also yields
		// empty, so both cases end in the global log.
		if (error.getProject() == null) {
			projectInfo = Optional.empty();
		} else {
			projectInfo = projectIndex.tryResolveProject(error.getProject());
		}

		// For project errors the id is set here and again in logToProject, which builds a new
		// short log with the id.
		ShortJavaScriptErrorLog shortLog = new ShortJavaScriptErrorLog(timestamp,
				projectInfo.map(ProjectInfo::getInternalId).orElse(null), error.getErrorMessage(), error.getUrl(),
				getLoggedUserName(), error.getUserAgent());
		// The detailed entry holds exactly one event: the error message at the JavaScript log
		// level with the same timestamp.
		DetailedJavaScriptErrorLog detailedLog = new DetailedJavaScriptErrorLog(timestamp,
				CollectionUtils.asHashSet(new LoggingEventTransport(error.getErrorMessage(),
						JavaScriptErrorIndex.JS_LOG_LEVEL, timestamp)));

		if (projectInfo.isPresent()) {
			logToProject(shortLog, detailedLog, projectInfo.get().getInternalId());
		} else {
			logGlobal(shortLog, detailedLog);
		}
	}

	private void logGlobal(ShortJavaScriptErrorLog shortLog, DetailedJavaScriptErrorLog detailedLog)
			throws StorageException {
		JavaScriptErrorIndex globalIndex = openGlobalIndex(JavaScriptErrorIndex.class);
		globalIndex.insertLog(shortLog, detailedLog);
	}

	private void logToProject(ShortJavaScriptErrorLog shortLog, DetailedJavaScriptErrorLog detailedLog,
			InternalProjectId projectId) throws StorageException {
		// Builds a new short log from the given one and the project id before it is stored in the
		// project's index.
		shortLog = new ShortJavaScriptErrorLog(shortLog, projectId);
		ProjectStorageSystem schema = getProjectStorageSystem(projectId);
		ProjectJavaScriptErrorLogIndex logIndex = schema.openProjectIndex(ProjectJavaScriptErrorLogIndex.class, null);
		logIndex.insertLog(shortLog, detailedLog);
	}

	private String getLoggedUserName() throws StorageException {
		// The include-users flag from the service settings is passed along with the current user's
		// name and the meta index, and determineLoggedUserName decides the name that is logged.
		return ServiceLoggingRequestFilter
				.determineLoggedUserName(serviceInfo.isServiceLogIncludeUsers(), getUser().getUsername(),
						openGlobalIndex(MetaIndex.class));
	}

}
