/*
 * Tracks manual SAP test sessions per SAP user and project and reports on them over REST.
 * startTest stores a ManualSapTestInfo in the global TemporarySapTestInfoIndex and starts coverage
 * recording on the SAP system. updateTest, pauseTest and stopTest then update that stored entry,
 * each with a different pair of flags. stopTest also stops the SAP recording and schedules a
 * LoadAndIntegrateSapTestwiseCoverageTrigger job. The index is shared by all projects, so the read
 * endpoints filter entries by the project's internal id, and resetRecordingState clears entries by
 * user key prefix.
 */
package com.melnevo.service.testimpact;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.external.input.LoadAndIntegrateSapTestwiseCoverageTrigger;
import com.melnevo.index.repository.sap.abapsystem.SapTestwiseCoverageCommunicator;
import com.melnevo.index.testimpact.ManualSapTestInfo;
import com.melnevo.index.testimpact.TemporarySapTestInfoIndex;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.format.DateTimeFormatter;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipOutputStream;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.util.ResponseUtils;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.ZipFileUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Sap test event listener REST API. Use as follow: First call {@link #startTest}. Then call
 * {@link #updateTest} as often as you want (at least
 * once with the descriptive test information). At the latest after a test is
 * finished call {@link #stopTest} which executes async operations and triggers the storage and
 * evaluation of the test result.
 */
@Path("api/projects/{project}/sap-test-event")
public class SapTestEventListenerService extends ApiBase {

	/** Error message when someone tries to start a second test from one user. */
	private static final String TEST_ALREADY_RUNNING_ERROR_MESSAGE =
			"One SAP user can not run more than one SAP test per project at once. If this is not expected, use api/projects/{project}/sap-test-event/reset/{sap-user} to reset the state stored in Melnevo. "
					+ "There is already a test running for user ";

	/**
	 * Prepended to text forwarded from the SAP system, so callers can tell the SAP answer apart
	 * from Melnevo's own message.
	 */
	private static final String PREFIX_FORWARDED_ANSWER_OF_SAP_SERVER = "SAP server returned: ";
	/**
	 * stopTest treats any SAP answer starting with this text as a failed stop and rejects the
	 * request instead of scheduling the coverage pickup.
	 */
	private static final String PREFIX_OF_SAP_SERVER_IN_CASE_OF_ERROR = "Error";
	private static final DateTimeFormatter FILE_NAME_DATE_TIME_FORMATTER =
			DateTimeUtils.createDateTimeFormatter("yyyy-MM-dd_HHmmss");

	/** Starts a coverage recording session on a SAP system for the given user. */
	@POST
	@Path("start")
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@Operation(summary = "Start SAP coverage recording", tags = "Test Coverage",
			description = "Starts the user specific coverage recording on a SAP system for the given SAP user.",
			responses = @ApiResponse(responseCode = "409", description = "Can not start coverage recording for the given SAP user."))
	@PublicApi(since = EMelnevoVersion.VERSION_6_4_0)
	public String startTest(@BeanParam SapTestEventListenerServiceQueryOptions parameters)
			throws BadRequestException, SolmeRioException {

		// The index is global rather than per project, so keys and stored project ids keep
		// projects apart.
		TemporarySapTestInfoIndex index = openGlobalIndex(TemporarySapTestInfoIndex.class);

		// Handed to toManualSapTestInfo together with the project id; the start time is rendered
		// in UI format at the moment of the call.
		String fallbackTestName = "Manual SAP Test by " + parameters.getSapUser()
				+ " (started: " + DateTimeUtils.getUiFormattedDateString(System.currentTimeMillis()) + ")";
		ManualSapTestInfo testInfo = parameters.toManualSapTestInfo(serviceInfo.getInternalId(), fallbackTestName);
		// Any unfinished test whose key shares this user and project prefix blocks a new start, so
		// one user has at most one running test per project.
		if (!index.getUnfinishedTestsStartingWith(TemporarySapTestInfoIndex.makeKeyPrefix(testInfo)).isEmpty()) {
			throw new BadRequestException(TEST_ALREADY_RUNNING_ERROR_MESSAGE + testInfo.getExecutingUser());
		}

		// The entry is written before the SAP system is contacted, so a failure below leaves it in
		// the index; reset/{sap-user} removes such leftovers.
		index.setValue(testInfo.makeKey(), testInfo);

		// A new communicator is built per request from the project id and SAP user.
		SapTestwiseCoverageCommunicator sapTiaCommunicator = getSapTiaCommunicator(parameters.getSapUser());

		// Parts are joined with CRLF, and buildNamespaceInfo itself starts with CRLF, so a blank
		// line comes before the namespace block, for example "SAP server returned:", the SAP
		// answer, an empty line, the included and excluded namespaces, then the test info.
		return String.join("\r\n", PREFIX_FORWARDED_ANSWER_OF_SAP_SERVER,
				sapTiaCommunicator.startCoverageRecordingForUser(),
				buildNamespaceInfo(sapTiaCommunicator),
				testInfo.toString());
	}

	/**
	 * Updates the information for a running manual sap test. Expects that a test was started before using
	 * {@link #startTest}.
	 */
	@POST
	@Path("update")
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@Operation(summary = "Update the information for a running manual SAP test", tags = "Test Coverage",
			description = "Updates the information (result, test description, test output message) for a running manual SAP test.",
			responses = @ApiResponse(responseCode = "409", description = "Can not update the SAP manual test info."))
	@PublicApi(since = EMelnevoVersion.VERSION_6_4_0)
	public String updateTest(@BeanParam SapTestEventListenerServiceQueryOptions parameters) throws StorageException {
		// Update, pause and stop all take the project's internal id from serviceInfo, so a request
		// can only address entries of its own project.
		TemporarySapTestInfoIndex index = openGlobalIndex(TemporarySapTestInfoIndex.class);
		// Both flags are false here, while pause passes true/false and stop passes true/true; the
		// returned info is echoed to the caller.
		ManualSapTestInfo testInfo = index.update(parameters.toManualSapTestInfo(serviceInfo.getInternalId()), false, false);

		return "Information of SAP Test were updated: " + testInfo;
	}

	/** Pauses the {@link ManualSapTestInfo} timer and updates the test information. */
	@POST
	@Path("pause")
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@Operation(summary = "Pause a manual SAP test", tags = "Test Coverage",
			description = "Pauses a manual SAP test and updates the information (result, test description, test output message) for it.",
			responses = @ApiResponse(responseCode = "409", description = "Can not pause the SAP manual test info."))
	@PublicApi(since = EMelnevoVersion.VERSION_6_4_0)
	public String pauseTest(@BeanParam SapTestEventListenerServiceQueryOptions parameters) throws StorageException {
		TemporarySapTestInfoIndex index = openGlobalIndex(TemporarySapTestInfoIndex.class);
		// Only the first flag is set; the SAP system is not contacted, so coverage recording keeps
		// running.
		ManualSapTestInfo testInfo = index.update(parameters.toManualSapTestInfo(serviceInfo.getInternalId()), true, false);

		return "Timer of SAP Test was paused (coverage collection is still running): " + testInfo;
	}

	/** Updates the information for a running manual sap test and stops the recording on SAP system. */
	@POST
	@Path("stop")
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@Operation(summary = "Stop SAP coverage recording", tags = "Test Coverage",
			description = "Stops the user specific coverage recording on a SAP system for the given SAP user.",
			responses = @ApiResponse(responseCode = "409", description = "Can not stop coverage recording for the given SAP user."))
	@PublicApi(since = EMelnevoVersion.VERSION_6_4_0)
	public String stopTest(@BeanParam SapTestEventListenerServiceQueryOptions parameters)
			throws BadRequestException, SolmeRioException {
		TemporarySapTestInfoIndex index = openGlobalIndex(TemporarySapTestInfoIndex.class);
		// The entry is updated with both flags set before SAP is contacted, so the index is
		// updated even if the stop fails below.
		ManualSapTestInfo testInfo = index.update(parameters.toManualSapTestInfo(serviceInfo.getInternalId()), true, true);

		SapTestwiseCoverageCommunicator sapTiaCommunicator = getSapTiaCommunicator(parameters.getSapUser());
		// The second argument is false here; resetRecordingState calls the same method with true.
		String returnMessage = sapTiaCommunicator.stopCoverageRecordingForUser(testInfo, false);

		// A failing stop raises BadRequestException, so no pickup job is scheduled for this test.
		if (returnMessage.startsWith(PREFIX_OF_SAP_SERVER_IN_CASE_OF_ERROR)) {
			throw new BadRequestException("Stopping the SAP coverage recording failed. SAP server returned: " + returnMessage);
		}

		// The test key is embedded in the scheduling reason so the scheduled job can be matched to
		// the test.
		String schedulingReason = "Scheduled coverage pickup from SAP system. '" + testInfo.makeKey() + "'.";
		// The pickup runs asynchronously as an external job for this project; this request returns
		// without waiting for it.
		SchedulerCommunicator.scheduleExternalJob(getIndexLayer(), new JobDescriptor(serviceInfo.getInternalId(), serviceInfo.getPrimaryPublicId(),
				LoadAndIntegrateSapTestwiseCoverageTrigger.class, null, null, schedulingReason));

		// The key is returned because it is the path parameter of the log endpoint.
		return PREFIX_FORWARDED_ANSWER_OF_SAP_SERVER + returnMessage + "\r\nTest identifier: " + testInfo.makeKey() +
				" get log via api/projects/{project}/sap-test-event/log/{sap-test-key}.\r\n" + testInfo;
	}

	/**
	 * Removes all running test executions of the given SAP user from Melnevo and triggers a stop of the
	 * coverage recording (if running) on the SAP system.
	 */
	@POST
	@Path("reset/{sap-user}")
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@Operation(summary = "Reset SAP coverage recording state for a user", tags = "Test Coverage",
			description = "Resets Melnevo's state of the user specific coverage recording on a SAP system for the given SAP user.",
			responses = @ApiResponse(responseCode = "409", description = "Can not reset coverage recording for the given SAP user."))
	@PublicApi(since = EMelnevoVersion.VERSION_6_4_0)
	public String resetRecordingState(
			@PathParam("sap-user")
			@Parameter(description = "SAP user name for that the manual testing state should be reset.", required = true)
			String sapUser) throws BadRequestException, SolmeRioException {
		TemporarySapTestInfoIndex index = openGlobalIndex(TemporarySapTestInfoIndex.class);
		// Only the SAP user and project id are set; the object serves to build the key prefix and
		// to address the stop call.
		ManualSapTestInfo fakeTestInfo = new ManualSapTestInfo(0, sapUser, this.serviceInfo.getInternalId(), null, null, null);
		String keyPrefix = TemporarySapTestInfoIndex.makeKeyPrefix(fakeTestInfo);

		// Unlike the check in startTest, this selects every entry with the prefix, finished or
		// not.
		PairList<String, ManualSapTestInfo> entries = index.getEntriesStartingWith(keyPrefix);
		// All matching keys are removed at once, and the reported count is the size of this list,
		// zero if nothing matched.
		index.removeValues(entries.extractFirstList());

		// The stop answer is discarded, so the reset succeeds whether or not a recording was
		// running on SAP.
		getSapTiaCommunicator(fakeTestInfo.getExecutingUser()).stopCoverageRecordingForUser(fakeTestInfo, true);

		return "Removed " + entries.size() + " running SAP test executions for SAP-user '"
				+ fakeTestInfo.getExecutingUser() + "' and triggered stop of coverage recording (if running) on SAP server.";
	}

	/**
	 * Returns the stored log only when the key exists, belongs to the calling project and has a
	 * non-empty log; a missing key, another project's key and an empty log all yield the same
	 * fallback text.
	 */
	@GET
	@Path("log/{sap-test-key}")
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@Operation(summary = "Return the log from the SAP server and general status information for a recorded (finished) test", tags = "Test Coverage",
			responses = @ApiResponse(responseCode = "409", description = "Can not get status and log info for recorded SAP test."))
	@PublicApi(since = EMelnevoVersion.VERSION_6_4_0)
	public String getLogInformation(
			@PathParam("sap-test-key")
			@Parameter(description = "Key for which recorded SAP test logging information should be retrieved.", required = true)
			String sapTestKey) throws StorageException {
		TemporarySapTestInfoIndex index = openGlobalIndex(TemporarySapTestInfoIndex.class);
		ManualSapTestInfo testInfo = index.getValue(sapTestKey);
		if (testInfo != null && serviceInfo.getInternalId().equals(testInfo.getProjectId())
				&& !StringUtils.isEmpty(testInfo.getLogMessages())) {
			return testInfo.getLogMessages();
		}
		return "No logging information, maybe report generation is still in progress on SAP system.";
	}

	/**
	 * Downloads all logs and reports of this project from the {@link TemporarySapTestInfoIndex} as a zip file.
	 */
	@GET
	@Path("dump-logs-and-reports")
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@Operation(summary = "Returns the log from the SAP server and general status information for a recorded (finished) test.",
			responses = @ApiResponse(responseCode = "409", description = "Can not get status and log info for recorded SAP test."), tags = "Debugging")
	@PublicApi(since = EMelnevoVersion.VERSION_6_4_0)
	public Response dumpLogsAndReports() throws IOException, SolmeRioException {
		// The whole archive is built in memory before it is returned.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(bos);
		TemporarySapTestInfoIndex index = openGlobalIndex(TemporarySapTestInfoIndex.class);

		// Iterates over all entries of the global index and keeps only those of the current project
		for (ManualSapTestInfo testInfo : index.getAllEntries().getSecondList()) {
			String report = testInfo.getReport();

			// Entries of other projects and entries without a report are skipped, so tests still
			// waiting for their report produce no files.
			if (serviceInfo.getInternalId().equals(testInfo.getProjectId()) && report != null) {
				// Invalid JSON is written unchanged.
				if (JsonUtils.isValidJson(report)) {
					// Pretty printed JSON is easier to analyze
					report = JsonUtils.prettyPrintJSON(report);
				}

				// Each segment is passed through toSafeFilename and joined with '/', giving a
				// folder per project, user, start time and key, for example
				// projectId/USER/yyyy-MM-dd_HHmmss/key, holding key.json and key.log.
				String fileNamePrefix = Stream.of(testInfo.getProjectId().toString(),
						testInfo.getExecutingUser(),
						DateTimeUtils.formatTimestamp(testInfo.getStartTimestamp(), FILE_NAME_DATE_TIME_FORMATTER),
						testInfo.makeKey()).map(FileSystemUtils::toSafeFilename).collect(Collectors.joining(String.valueOf('/')));

				ZipFileUtils.writeZipEntry(zos, fileNamePrefix + ".json", report);
				ZipFileUtils.writeZipEntry(zos, fileNamePrefix + ".log", testInfo.getLogMessages());
			}
		}

		// Closing the ZipOutputStream writes the zip central directory; reading the bytes before
		// this would give an incomplete archive.
		zos.close();

		return ResponseUtils.getFileDownloadResponse(bos.toByteArray(), MediaType.valueOf(EMimeType.ZIP.getType()),
				"temporary-sap-test-info-index-dump.zip");
	}

	// Wraps the constructor of the communicator
	private SapTestwiseCoverageCommunicator getSapTiaCommunicator(String sapUser) throws StorageException, BadRequestException {
		// Constructed anew on each call, so no communicator state is shared between requests.
		return new SapTestwiseCoverageCommunicator(serviceInfo.getInternalId(), sapUser, getIndexLayer());
	}

	private static String buildNamespaceInfo(SapTestwiseCoverageCommunicator sapTiaCommunicator) {
		// Renders, for example, included namespaces A and B as "Included Namespaces: [A, B]", with
		// an empty list giving "[]".
		return "\r\nIncluded Namespaces: [" + String.join(", ", sapTiaCommunicator.getIncludedNamespaces())
				+ "]\r\nExcluded Namespaces: [" + String.join(", ", sapTiaCommunicator.getExcludedNamespaces()) + "]";
	}
}
