/*
 * Lets a user holding the support-request permission first store a problem description with a
 * POST, then download it with a GET as a ZIP built in memory. The ZIP's request.txt joins that
 * description with license, system, user-agent, SAP version, project, custom check, job queue,
 * worker and thread details. Capped exports of five log indexes, a performance aggregate CSV and
 * the Log4j log files on disk follow it. The stored request is keyed by username, and a GET
 * without a prior POST by the same user ends in a NotFoundException before any content is
 * produced.
 */
package com.melnevo.service.support;

import com.melnevo.core.options.InstanceIdOption;
import com.melnevo.core.support.SupportRequestIndex;
import com.melnevo.core.support.SupportRequestIndex.SupportRequestData;
import com.melnevo.index.repository.sap.abapsystem.SapVersion;
import com.melnevo.index.repository.sap.abapsystem.SapVersionIndex;
import com.melnevo.service.dashboard.PerspectiveContextUtils;
import com.melnevo.service.project.ProjectsState;
import com.melnevo.service.system.performance.PerformanceAggregateDownloadService;
import com.melnevo.service.system.performance.PerformanceDataDownloadServiceBase;

import eu.galriro.check.framework.core.CheckInfo;
import eu.galriro.check.framework.core.registry.CheckRegistry;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.core.DetailedLogEntryBase;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.license.License;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.project.ProjectConnectorStatus;
import org.solmerio.engine.index.project.ProjectConnectorStatusIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.run.worker.WorkerClusterStatus;
import org.solmerio.engine.index.run.worker.WorkerIndex;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.index.system_info.SystemInfoEntry;
import org.solmerio.engine.index.system_info.SystemInfoFragmentBase;
import org.solmerio.engine.index.system_info.SystemInfoIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.api.doc.EServiceType;
import org.solmerio.engine.service.api.doc.ServiceType;
import org.solmerio.engine.service.api.util.ResponseUtils;
import org.solmerio.engine.service.index.ExecutionStatusService;
import org.solmerio.engine.service.index.UserAgentsIndex;
import org.solmerio.engine.service.logs.CriticalEventsGlobalLogService;
import org.solmerio.engine.service.logs.InteractionLogGlobalLogService;
import org.solmerio.engine.service.logs.JavascriptErrorsGlobalLogService;
import org.solmerio.engine.service.logs.LogFilteringParameters;
import org.solmerio.engine.service.logs.LogServiceUtils;
import org.solmerio.engine.service.logs.ServiceLogGlobalLogService;
import org.solmerio.engine.service.logs.WorkerLogGlobalLogService;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.repository.RepositoryActivitySummary;
import org.solmerio.engine.service.repository.RepositorySummaryService;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.timestamped.LogIndexesWrapper;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.ZipFileUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Prepares a ZIP with all relevant information for support requests.
 */
@ServiceType(EServiceType.WEB_UI)
@Path("api/support-request")
public class SupportRequestService extends ApiBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Upper bound on the number of entries passed to the log filter for each exported log, so one
	 * busy log cannot dominate the archive.
	 */
	private static final int MAX_LOG_ENTRIES = 5_000;

	private static final int LOG_CHAR_CHUNK_SIZE = ZipFileUtils.CHAR_CHUNK_SIZE;

	/**
	 * Character budget for each exported log, set to ten chunks of the ZIP helper's char chunk
	 * size, so it scales if that chunk size changes.
	 */
	private static final int MAX_LOG_CHARS = 10 * LOG_CHAR_CHUNK_SIZE;

	/** Downloads the support request ZIP file. */
	@GET
	@Operation(summary = "Download support request", description = "Downloads the support request previously created with POST.", tags = "Support Request", responses = {
			@ApiResponse(responseCode = "404", description = "No support request found for the current user.") })
	@RequiresGlobalPermission(EGlobalPermission.CREATE_SUPPORT_REQUEST)
	public Response downloadSupportRequest() throws StorageException, IOException {
		SupportRequestIndex requestIndex = openRequestIndex();
		// The whole archive is buffered in memory because the response helper takes a finished
		// byte array, so archive size directly costs heap.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		writeRequestZip(bos, requestIndex);
		// Removal comes only after the ZIP was fully written. If writing throws, the request stays
		// stored and the user can retry, while a later GET after a successful download gets the
		// documented 404.
		requestIndex.removeValue(getUser().getUsername());

		return ResponseUtils.getFileDownloadResponse(bos.toByteArray(),
				MediaType.valueOf(EMimeType.ZIP.getType()), "melnevo-support-request.zip");
	}

	/** Creates the support request. */
	@POST
	@Operation(summary = "Create support request", description = "Creates the support request.", tags = "Support Request")
	@RequiresGlobalPermission(EGlobalPermission.CREATE_SUPPORT_REQUEST)
	public void createSupportRequest(
			@RequestBody SupportRequestIndex.SupportRequestData requestData) throws StorageException {
		SupportRequestIndex requestIndex = openRequestIndex();
		// Stored under the same username key that the GET later reads and removes.
		requestIndex.setValue(getUser().getUsername(), requestData);
	}

	/** Opens the {@link SupportRequestIndex}. */
	private SupportRequestIndex openRequestIndex() throws StorageException {
		return openGlobalIndex(SupportRequestIndex.class);
	}

	/** Writes the ZIP file to the given {@link OutputStream}. */
	private void writeRequestZip(OutputStream out, SupportRequestIndex requestIndex) throws IOException,
			StorageException {
		// Closing the ZIP stream in try-with-resources finishes the archive. request.txt is
		// written first, so a missing request aborts before any log is read. The remaining steps
		// add their entries in this fixed order.
		try (ZipArchiveOutputStream zos = new ZipArchiveOutputStream(out)) {
			writeRequestContent(requestIndex, zos);
			writeWorkerLog(zos);
			writeServiceLog(zos);
			writeInteractionLog(zos);
			writeEventLog(zos);
			writeJavaScriptErrorLog(zos);
			writePerformanceAggregates(zos);
			writeMelnevoLogFiles(zos);
		}
	}

	/** Writes the log files of Melnevo to the given {@link ZipArchiveOutputStream} */
	private static void writeMelnevoLogFiles(ZipArchiveOutputStream zos) {
		// A read failure on one file is logged and skipped, so one unreadable log does not cost
		// the user the whole archive.
		for (File logFile : getLogFiles()) {
			try {
				// The entry is named by the bare file name without its directory, and the file is
				// read fully into memory as UTF-8 first.
				ZipFileUtils.writeZipEntry(zos, logFile.getName(), FileSystemUtils.readFileUTF8(logFile));
			} catch (IOException e) {
				LOGGER.error(e);
			}
		}
	}

	/**
	 * Gets a {@link List} of the log files written by the file appenders of the
	 * Log4J configuration, including rolled log files.
	 */
	private static List<File> getLogFiles() {
		List<File> logFiles = new ArrayList<>();

		// The cast only holds when Log4j core is the logging backend; the false argument asks for
		// the context of the caller rather than the current one.
		LoggerContext context = (LoggerContext) LogManager.getContext(false);

		Collection<Appender> appenders = context.getConfiguration().getAppenders().values();

		for (Appender appender : appenders) {
			// A plain file appender contributes exactly its one configured file.
			if (appender instanceof FileAppender) {
				logFiles.add(new File(((FileAppender) appender).getFileName()));
			}
			// Only rolling appenders go on to the directory scan below; the pattern variable gives
			// typed access to the active file name.
			if (!(appender instanceof RollingFileAppender rollingFileAppender)) {
				continue;
			}
			// The parent is null when the configured file name has no directory part, and then
			// there is no directory to scan.
			File logDir = new File(rollingFileAppender.getFileName()).getParentFile();
			if (logDir == null) {
				// This skips only this appender; the scan goes on with the remaining ones.
				continue;
			}
			// Every file in the directory ending in .log is taken, including the active file
			// itself when its name ends that way. Rolled files with other suffixes are not taken.
			// listFiles yields null when the directory is missing or unreadable.
			File[] rolledLogFiles = logDir.listFiles((dir, name) -> name.endsWith(".log"));
			if (rolledLogFiles == null) {
				continue;
			}
			logFiles.addAll(Arrays.asList(rolledLogFiles));
		}
		return logFiles;
	}

	/** Writes the worker log. */
	private void writeWorkerLog(ZipArchiveOutputStream zos) throws StorageException, IOException {
		// The worker, service and interaction logs are opened with WARN, while the event log below
		// uses INFO.
		writeLogZipEntry(zos, "worker-log.txt",
				WorkerLogGlobalLogService.openWorkerLogIndexes(ELogLevel.WARN, getIndexLayer()));
	}

	/** Writes the service log. */
	private void writeServiceLog(ZipArchiveOutputStream zos) throws StorageException, IOException {
		writeLogZipEntry(zos, "service-log.txt",
				ServiceLogGlobalLogService.openServiceLogIndexes(ELogLevel.WARN, getIndexLayer()));
	}

	/** Writes the interaction log. */
	private void writeInteractionLog(ZipArchiveOutputStream zos) throws StorageException, IOException {
		writeLogZipEntry(zos, "interaction-log.txt",
				InteractionLogGlobalLogService.openInteractionLogIndexes(ELogLevel.WARN, getIndexLayer()));
	}

	/** Writes the event log. */
	private void writeEventLog(ZipArchiveOutputStream zos) throws StorageException, IOException {
		writeLogZipEntry(zos, "event-log.txt",
				CriticalEventsGlobalLogService.openEventLogIndexes(ELogLevel.INFO, getIndexLayer()));
	}

	/** Writes the Javascript error log. */
	private void writeJavaScriptErrorLog(ZipArchiveOutputStream zos) throws StorageException, IOException {
		writeLogZipEntry(zos, "javascript-error-log.txt",
				JavascriptErrorsGlobalLogService.openJavascriptErrorLogIndexes(getIndexLayer()));
	}

	/** Writes the aggregated performance metrics. */
	private void writePerformanceAggregates(ZipArchiveOutputStream zos) throws StorageException, IOException {
		// The whole CSV is built as one string before it is written as a single entry.
		String content = PerformanceAggregateDownloadService.createCsvContent(PerformanceDataDownloadServiceBase.openPerformanceIndexes(getIndexLayer()));
		ZipFileUtils.writeZipEntry(zos, "performance-aggregates.csv", content);
	}

	/** Writes a log into a new zip entry. */
	private static void writeLogZipEntry(ZipArchiveOutputStream zos, String entryName,
										 LogIndexesWrapper<? extends ShortLogEntryBase, ?
												 extends DetailedLogEntryBase> index) throws StorageException, IOException {
		// The filter receives MAX_LOG_ENTRIES as its entry limit and Long.MAX_VALUE as its second
		// argument. MAX_LOG_CHARS is passed separately as the output limit for the streamed text.
		StreamingOutput streamingLogOutput = LogServiceUtils
				.getStreamingLogOutputFromIndex(
						new LogFilteringParameters(MAX_LOG_ENTRIES, Long.MAX_VALUE,
								0, 0, null, true, false,
								false), MAX_LOG_CHARS, index);
		// The entry must be opened before streaming and closed after it. The log text streams
		// straight into the archive instead of being collected into a string first.
		zos.putArchiveEntry(new ZipArchiveEntry(entryName));
		streamingLogOutput.write(zos);
		zos.closeArchiveEntry();
	}

	/** Writes the content of the support request. */
	private void writeRequestContent(SupportRequestIndex requestIndex, ZipArchiveOutputStream zos)
			throws StorageException, IOException {
		String user = getUser().getUsername();
		SupportRequestData requestData = requestIndex.getValue(user);
		// JAX-RS turns NotFoundException into the 404 documented on the GET. The ZIP stream is
		// still closed by the caller's try-with-resources, and that buffer is then discarded.
		if (requestData == null) {
			throw new NotFoundException(
					"No support request found for " + user);
		}

		// All sections are gathered in a string writer and written as one request.txt entry at the
		// end, so section order here is the order in the file.
		StringWriter out = new StringWriter();
		PrintWriter writer = new PrintWriter(out);
		appendRequestData(requestData, writer);
		appendLicenseInfo(writer);
		appendSystemInfo(writer);
		appendUserAgentStatistics(writer);
		appendSapVersions(writer);
		appendProjectState(writer);
		appendCustomCheckInfo(writer);
		appendExecutionStatus(writer);

		ZipFileUtils.writeZipEntry(zos, "request.txt", out.toString());
	}

	/** Appends information about the project state and history to the request. */
	private void appendProjectState(PrintWriter writer) throws StorageException {
		appendSection("Project state", writer);
		// Only projects visible under the requesting user's permissions are listed, each with its
		// analysis state.
		ProjectsState projectsState = PerspectiveContextUtils.getProjectsState(serviceInfo,
				getPermissions().getVisibleProjects());

		Map<PublicProjectId, EAnalysisState> projectStates = projectsState.getProjectStates();
		for (Entry<PublicProjectId, EAnalysisState> entry : projectStates.entrySet()) {
			writer.print(entry.getKey() + ": " + entry.getValue());
			// Commit counts are summarised relative to the current time, so the 30-day, 7-day and
			// 24-hour windows end at the moment of the download.
			RepositoryActivitySummary repositoryActivitySummary = RepositorySummaryService.buildSummary(
					getIndexLayer().openProjectIndex(entry.getKey(), RepositoryLogIndex.class, null),
					System.currentTimeMillis(), false);
			writer.println(" (commits overall=" +
					repositoryActivitySummary.getCommitsOverall() +
					", 30days=" + repositoryActivitySummary.getCommitsLast30Days() +
					", 7days=" + repositoryActivitySummary.getCommitsLast7Days() +
					", 24hours=" + repositoryActivitySummary.getCommitsLast24Hours() + ")");
			// Each project's connectors follow as indented lines, one per stored status.
			List<ProjectConnectorStatus> statuses = getIndexLayer()
					.openProjectIndex(entry.getKey(),
							ProjectConnectorStatusIndex.class, null).getAllStatuses();
			for (ProjectConnectorStatus status : statuses) {
				appendConnectorStatus(writer, status);
			}
		}
	}

	/** Appends status info of a connector to the request. */
	private static void appendConnectorStatus(PrintWriter writer, ProjectConnectorStatus connectorStatus) {
		// Missing timestamps become "not available" instead of printing a null.
		String lastSuccess = getSafeFormattedTime(connectorStatus.getLastSuccess());
		String lastAttempt = getSafeFormattedTime(connectorStatus.getLastAttempt());

		writer.print("   " + connectorStatus.getConnectorIdentifier() + ": " +
				connectorStatus.getStatus() + ", last attempt: " + lastAttempt +
				", last success: " + lastSuccess);

		// The error part is added only for a non-empty message; both branches end the line so the
		// next connector starts on its own line.
		if (!StringUtils.isEmpty(connectorStatus.getErrorMessage())) {
			writer.println(", last error: " + connectorStatus.getErrorMessage());
		} else {
			writer.println();
		}
	}

	/** Returns an nicely formatted time if not null otherwise the hardcoded "not available" */
	private static @NonNull String getSafeFormattedTime(@Nullable Long timestampMilliseconds) {
		// Null is the only case replaced; any non-null value, zero included, is formatted as a
		// date.
		if (timestampMilliseconds == null) {
			return "not available";
		}

		return DateTimeUtils.getUiFormattedDateString(timestampMilliseconds);
	}

	/** Appends information about custom checks. */
	private static void appendCustomCheckInfo(PrintWriter writer) {
		appendSection("Custom Checks", writer);
		// Sorting by class name keeps the listing stable across downloads.
		Collection<CheckInfo> checkInfos = CollectionUtils.sort(
				CheckRegistry.getInstance().getChecksInfos(),
				Comparator.comparing(CheckInfo::getCheckClassName));
		for (CheckInfo checkInfo : checkInfos) {
			// we do not care about default checks for the support request
			if(checkInfo.getCheckClassName().startsWith("eu.galriro.check") || checkInfo.getCheckClassName().startsWith("org.solmerio")) {
				continue;
			}
			writer.println(checkInfo.getCheckClassName() + " (" + checkInfo.getReadableName() + ")");
		}
	}

	/** Appends the request data. */
	private void appendRequestData(SupportRequestData requestData, PrintWriter writer) {
		// The user object is printed through its string form next to the current time.
		User user = serviceInfo.getUser();
		writer.println(
				"Melnevo Support Request, generated by " + user + " on " + DateTimeUtils.now());
		appendSection("Problem Description", writer);
		// The description is printed verbatim; a null description prints the text "null".
		writer.println(requestData.problemDescription);
		writer.println();
		writer.println("User Agent: " + requestData.userAgent);
		writer.println();
	}

	/** Appends a section heading. */
	private static void appendSection(String sectionName, PrintWriter writer) {
		// The blank line before each heading separates it from the previous section's output.
		writer.println();
		writer.println("### " + sectionName + " ###");
	}

	/** Appends license information. */
	private void appendLicenseInfo(PrintWriter writer) throws StorageException {
		LicenseManager licenseManager = LicenseManager.getInstance();
		License license = licenseManager.getLicense();
		appendSection("License information", writer);

		// Without a license the manager's errors are listed one per line instead, so the reason is
		// visible in the request.
		if (license != null) {
			writer.println(license.getInfoString());
		} else {
			writer.println("No valid license found");
			writer.println(StringUtils.concat(licenseManager.getErrors(), StringUtils.LINE_SEPARATOR));
		}
		writer.println();
		// The instance id is read from the server option index whether or not a license exists.
		writer.println("Instance id: " + InstanceIdOption.getId(openGlobalIndex(ServerOptionIndex.class)));
		writer.println();
	}

	/** Appends system information. */
	private void appendSystemInfo(PrintWriter writer) throws StorageException {
		SystemInfoIndex index = openGlobalIndex(SystemInfoIndex.class);
		// Fragments are grouped by process id into a hash map, so the order of the process
		// sections is not fixed. Within each process they are sorted by fragment order, then
		// caption.
		Map<String, List<SystemInfoFragmentBase>> byProcessId =
				index.getAllValidFragments().stream()
						.collect(Collectors.groupingBy(
								SystemInfoFragmentBase::getProcessId));

		for (String processId : byProcessId.keySet()) {
			appendSection("System Information for Process " + processId, writer);

			for (SystemInfoFragmentBase fragment : CollectionUtils.sort(byProcessId.get(processId),
					Comparator.comparing(SystemInfoFragmentBase::getFragmentOrder).thenComparing(
							SystemInfoFragmentBase::getFragmentCaption))) {
				writer.println(fragment.getFragmentCaption() + ":");
				// Each fragment prints its caption line followed by its key-value pairs, one per
				// line.
				for (SystemInfoEntry entry : fragment.convertToKeyValuePairs()) {
					writer.println(entry.getName() + ": " + entry.getValue());
				}
			}
		}
	}

	/** Appends statistics about user agents that access this Melnevo instance. */
	private void appendUserAgentStatistics(PrintWriter printWriter) throws StorageException {
		UserAgentsIndex userAgentsIndex = openGlobalIndex(UserAgentsIndex.class);
		appendSection("User Agents", printWriter);
		CounterSet<String> userAgentFrequency = userAgentsIndex.getUserAgentFrequency();
		// Each known user agent is printed with the count the counter set holds for it.
		for (String userAgent : userAgentFrequency.getKeys()) {
			printWriter.println(userAgent + " (" + userAgentFrequency.getValue(userAgent) + " users)");
		}
	}

	/** Appends SAP version statistics for indexed SAP systems. */
	private void appendSapVersions(PrintWriter printWriter) throws StorageException {
		Map<String, SapVersion> versionsByConnection = openGlobalIndex(SapVersionIndex.class).getVersionsByConnectionId();
		// Unlike the other sections, this one is omitted entirely, heading included, when no SAP
		// versions are stored.
		if (!versionsByConnection.isEmpty()) {
			appendSection("SAP Versions", printWriter);

			versionsByConnection.forEach((connectionId, version) -> printWriter.println(connectionId + ": " +
					version.getAbapVersion() + " / " + version.getConnectorVersion()));
		}
	}

	/** Appends the current execution status. */
	private void appendExecutionStatus(PrintWriter writer) throws StorageException {
		WorkerIndex workerIndex = openGlobalIndex(WorkerIndex.class);
		appendSection("Job Queue", writer);
		// The job queue comes from the execution status service; an empty queue prints an explicit
		// placeholder so the section is never blank.
		List<JobDescriptor> jobs = ExecutionStatusService.extractJobQueue(serviceInfo);
		if (jobs.isEmpty()) {
			writer.println("<empty>");
		} else {
			writer.println(StringUtils.concat(jobs, StringUtils.LINE_SEPARATOR));
		}

		appendSection("Worker Cluster Status", writer);
		// Each worker cluster is printed under its process id, followed by one line per worker
		// thread.
		List<WorkerClusterStatus> clusterStatusList = workerIndex.getWorkerClusterStatusAccess().listAll();
		for (WorkerClusterStatus clusterStatus : clusterStatusList) {
			writer.println("Cluster " + clusterStatus.getProcessId());

			for (WorkerClusterStatus.WorkerThreadStatus threadStatus : clusterStatus
					.getThreadStatuses()) {
				writer.print(threadStatus.getWorkerId() + ": ");
				// The task name is printed as is, even when empty.
				writer.print(threadStatus.getTaskName());
				// Elapsed time is whole seconds since the thread's start timestamp, truncated by
				// integer division: a task started 1,999 ms ago shows as 1s, one started 10,000 ms
				// ago as 10s.
				if (!StringUtils.isEmpty(threadStatus.getTaskName())) {
					writer.println(", running for " + ((System.currentTimeMillis() - threadStatus
							.getStartTimestamp()) / 1000) + "s");
				} else {
					writer.println();
				}
			}
		}

		// The thread dump comes last in request.txt after the worker status.
		appendStackTracesOfAllThreads(writer);
	}

	/** Dumps stacktraces of all threads into the given writer. */
	public static void appendStackTracesOfAllThreads(PrintWriter writer) {
		appendSection("Threads", writer);
		// The always-true predicate keeps every live thread.
		appendStackTracesOfThreads(writer, thread -> true);
	}

	/** Dumps stacktraces of the threads matching the predicate into the given writer. */
	public static void appendStackTracesOfThreads(PrintWriter writer, Predicate<Thread> predicate) {
		// The PrintWriter is adapted to the consumer form. The thread header goes through
		// println(Object), so each thread is introduced by its toString line.
		appendStackTracesOfThreads(writer::print, writer::println, predicate, writer::println);
	}

	/**
	 * Dumps stacktraces of the threads matching the predicate into the given
	 * consumers, preceded by a header for each thread.
	 */
	public static void appendStackTracesOfThreads(Consumer<String> print, Consumer<String> println,
												  Predicate<Thread> predicate, Consumer<Thread> headerConsumer) {
		// The snapshot is a map with no defined order, so thread order varies between dumps. A
		// thread with no frames still gets its header and the trailing blank line.
		Map<Thread, StackTraceElement[]> stackTraces = Thread.getAllStackTraces();

		for (Entry<Thread, StackTraceElement[]> stackTraceEntry : stackTraces.entrySet()) {
			if (!predicate.test(stackTraceEntry.getKey())) {
				continue;
			}

			headerConsumer.accept(stackTraceEntry.getKey());
			// Each frame goes on its own line indented by two spaces, and a blank line after the
			// frames separates one thread from the next.
			for (StackTraceElement stackTraceElement : stackTraceEntry.getValue()) {
				print.accept("  ");
				println.accept(stackTraceElement.toString());
			}
			println.accept("");
		}
	}
}
