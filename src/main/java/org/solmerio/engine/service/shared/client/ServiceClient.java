package org.solmerio.engine.service.shared.client;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.security.KeyManagementException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.ssl.SSLContexts;
import org.solmerio.engine.index.core.DetailedLogEntryBase;
import org.solmerio.engine.index.run.scheduling.ProjectSchedulingFilter;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo;
import org.solmerio.engine.index.shared.CloneInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.engine.index.shared.ESchedulerCommand;
import org.solmerio.engine.index.shared.FindingsSummaryCategoryInfo;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.index.shared.ShortServiceLog;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.service.api.writer.JsonSerializer;
import org.solmerio.engine.service.api.writer.XmlSerializer;
import org.solmerio.engine.service.findings.EFindingBlacklistOperation;
import org.solmerio.engine.service.findings.FindingBlacklistRequestBody;
import org.solmerio.engine.service.shared.data.AnalysisProgressDescriptor;
import org.solmerio.engine.service.shared.data.BranchesInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.ExternalProcessStepInfo;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.engine.service.shared.data.MetricDistributionEntry;
import org.solmerio.engine.service.shared.data.MetricTrendEntry;
import org.solmerio.engine.service.shared.data.Task;
import org.solmerio.engine.service.shared.data.TokenElementChurnInfo;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;

/**
 * Service Client which communicates with the Melnevo service
 */
public class ServiceClient extends IdeServiceClient {

	/** Id of the external analysis import service. */
	private static final String EXTERNAL_ANALYSIS_IMPORT_SERVICE_ID = "external-analysis";

	/** Returns details on all projects hosted by the server */
	public List<ProjectInfo> getAllProjectDetails(ServerDetails serverDetails) throws ServiceCallException {
		// The empty path and null project make this a server-wide query rather than a project
		// query. The raw List.class response type means the element type List<ProjectInfo> is only
		// asserted by the unchecked return.
		return ServiceClientUtils.uniformPathGetCall("projects", List.class, "", null, serverDetails, "detail");
	}

	/** Returns the {@link ContainerInfo} for the given directory. */
	public ContainerInfo getContainerInfo(String uniformPath, String projectName, CommitDescriptor commitDescriptor,
			ServerDetails serverDetails) throws ServiceCallException {
		// The options come from the commit helper. This call then builds its URI through
		// getLegacyApiUri and runs with the client from getHttpClient, instead of going through
		// uniformPathGetCall.
		ListMap<String, String> options = ServiceClientUtils.createCommitDescriptorOption(commitDescriptor);
		return ServiceClientCallable.withHttpClient(getHttpClient(serverDetails), ServiceClientCallable
				.get(ContainerInfo.class, ServiceClientCallable.getLegacyApiUri("dir", serverDetails, projectName,
						uniformPath, options)));
	}

	/**
	 * Returns a set with the {@link ContainerInfo} for all directories
	 * recursively located within the given directory.
	 */
	public List<ContainerInfo> getContainerInfosRecursive(String uniformPath, String projectName,
			ServerDetails serverDetails, CommitDescriptor commitDescriptor) throws ServiceCallException {
		// commitDescriptor is dereferenced, so it must not be null. "recursive" is sent as "true".
		ListMap<String, String> options = new ListMap<>();
		options.add("t", commitDescriptor.toServiceCallFormat());
		options.add("recursive", Boolean.TRUE.toString());
		return ServiceClientUtils.uniformPathGetCall("dir", List.class, uniformPath, projectName, serverDetails,
				options);
	}

	/**
	 * Returns the {@link MetricDirectoryEntry} for the given directory.
	 */
	public MetricDirectoryEntry getResourceMetrics(String uniformPath, String projectName, ServerDetails serverDetails)
			throws ServiceCallException {
		return ServiceClientUtils.uniformPathGetCall("metrics", MetricDirectoryEntry.class, uniformPath, projectName,
				serverDetails);
	}

	/**
	 * Returns the {@link MetricDirectoryEntry} for the given directory.
	 */
	public MetricDirectoryEntry getResourceMetrics(String uniformPath, String projectName, ServerDetails serverDetails,
			CommitDescriptor commitDescriptor) throws ServiceCallException {
		// commitDescriptor must not be null. It is turned into the t option that selects the
		// commit.
		ListMap<String, String> options = new ListMap<>();
		options.add("t", commitDescriptor.toServiceCallFormat());
		return ServiceClientUtils.uniformPathGetCall("metrics", MetricDirectoryEntry.class, uniformPath, projectName,
				serverDetails, options);
	}

	/**
	 * Returns the {@link ArchitectureAssessmentInfo} for the given directory.
	 */
	public ArchitectureAssessmentInfo getArchitectureAssessment(String uniformPath, String projectName,
			ServerDetails serverDetails, CommitDescriptor commitDescriptor) throws ServiceCallException {
		// commitDescriptor must not be null. It is turned into the t option.
		ListMap<String, String> options = new ListMap<>();
		options.add("t", commitDescriptor.toServiceCallFormat());
		return ServiceClientUtils.uniformPathGetCall("arch-assessment", ArchitectureAssessmentInfo.class, uniformPath,
				projectName, serverDetails, options);
	}

	/**
	 * Returns a set with the {@link MetricDirectoryEntry} for all directories
	 * recursively located within the given directory.
	 */
	public List<MetricDirectoryEntry> getResourceMetricsRecursive(String uniformPath, String projectName,
			ServerDetails serverDetails, CommitDescriptor commitDescriptor) throws ServiceCallException {
		// commitDescriptor must not be null. The recursive flag makes the service return entries
		// for nested directories too.
		ListMap<String, String> options = new ListMap<>();
		options.add("t", commitDescriptor.toServiceCallFormat());
		options.add("recursive", Boolean.TRUE.toString());
		return ServiceClientUtils.uniformPathGetCall("metrics", List.class, uniformPath, projectName, serverDetails,
				options);
	}

	/**
	 * Returns metric history for the given resource
	 */
	public List<MetricTrendEntry> getResourceMetricsHistory(String uniformPath, String projectName,
			ServerDetails serverDetails) throws ServiceCallException {
		return ServiceClientUtils.uniformPathGetCall("metric-history", List.class, uniformPath, projectName,
				serverDetails);
	}

	/**
	 * Returns metric distribution within principal metric ranges and other
	 * metrics
	 * 
	 * @param metricIndexes
	 *            the metric indexes of the metrics to compute historical
	 *            trends. Note that they do not need to include the
	 *            principalMetricIndex, but doing so may influence runtime. The
	 *            order of indexes is the same as the returned metric trend
	 *            entries.
	 * @param boundaries
	 *            the boundaries of the metric range of the principal metric
	 *            used for computing the distribution
	 */
	public List<MetricDistributionEntry> getResourceMetricDistribution(String uniformPath, String projectName,
			ServerDetails serverDetails, int principalMetricIndex, List<Integer> metricIndexes,
			List<Double> boundaries) throws ServiceCallException {

		ListMap<String, String> options = buildMetricDistributionOptions(principalMetricIndex, metricIndexes,
				boundaries);
		return ServiceClientUtils.uniformPathGetCall("metric-distribution", List.class, uniformPath, projectName,
				serverDetails, options);
	}

	/**
	 * Returns metric distribution within principal metric ranges and other
	 * metrics
	 * 
	 * @param metricIndexes
	 *            the metric indexes of the metrics to compute historical
	 *            trends. Note that they do not need to include the
	 *            principalMetricIndex, but doing so may influence runtime. The
	 *            order of indexes is the same as the returned metric trend
	 *            entries.
	 * @param boundaries
	 *            the boundaries of the metric range of the principal metric
	 *            used for computing the distribution
	 * @param commitDescriptor
	 *            the commit descriptor for which to request the metric
	 *            distribution
	 */
	public List<MetricDistributionEntry> getResourceMetricDistribution(String uniformPath, String projectName,
			ServerDetails serverDetails, int principalMetricIndex, List<Integer> metricIndexes, List<Double> boundaries,
			CommitDescriptor commitDescriptor) throws ServiceCallException {

		ListMap<String, String> options = buildMetricDistributionOptions(principalMetricIndex, metricIndexes,
				boundaries);
		// The commit option is added after the shared options, so the query order is principal
		// index, indexes, boundaries, t.
		options.add("t", commitDescriptor.toServiceCallFormat());
		return ServiceClientUtils.uniformPathGetCall("metric-distribution", List.class, uniformPath, projectName,
				serverDetails, options);
	}

	/**
	 * Shared by both distribution overloads so that they send the same three options in the same
	 * order. Lists are joined with commas. For example, indexes [2, 5, 7] become "2,5,7" and
	 * boundaries [0.5, 10.0] become "0.5,10.0".
	 */
	private static ListMap<String, String> buildMetricDistributionOptions(int principalMetricIndex,
			List<Integer> metricIndexes, List<Double> boundaries) {
		ListMap<String, String> options = new ListMap<>();
		options.add("principal-metric-index", String.valueOf(principalMetricIndex));
		options.add("metric-indexes", StringUtils.concat(metricIndexes, ","));
		options.add("boundaries", StringUtils.concat(boundaries, ","));
		return options;
	}

	/**
	 * Queries the metrics schema.
	 */
	public MetricDirectorySchema getMetricsSchema(String projectName, ServerDetails serverDetails)
			throws ServiceCallException {
		return ServiceClientUtils.uniformPathGetCall("metric-schema", MetricDirectorySchema.class, "", projectName,
				serverDetails);
	}

	/**
	 * Queries the metrics schema.
	 */
	public MetricDirectorySchema getMetricsSchema(String projectName, ServerDetails serverDetails,
			CommitDescriptor commitDescriptor) throws ServiceCallException {
		// commitDescriptor must not be null. The root path "" asks for the schema of the whole
		// project.
		ListMap<String, String> options = new ListMap<>();
		options.add("t", commitDescriptor.toServiceCallFormat());
		return ServiceClientUtils.uniformPathGetCall("metric-schema", MetricDirectorySchema.class, "", projectName,
				serverDetails, options);
	}

	/**
	 * Queries the non-code metrics schema.
	 */
	public MetricDirectorySchema getNonCodeMetricsSchema(String projectName, ServerDetails serverDetails)
			throws ServiceCallException {
		// Uses the process path constant as uniform path instead of the empty root path, so the
		// non-code part of the schema is returned.
		return ServiceClientUtils.uniformPathGetCall("metric-schema", MetricDirectorySchema.class,
				ExternalProcessStepInfo.PROCESS_PATH_NAME, projectName, serverDetails);
	}

	/**
	 * Returns a list of all {@link RepositoryLogEntry} related to the given
	 * project.
	 */
	public List<RepositoryLogEntry> getAllRepositoryLogEntries(String projectName, ServerDetails serverDetails)
			throws ServiceCallException {
		return ServiceClientUtils.uniformPathGetCall("repository-log-list", List.class, "", projectName,
				serverDetails);
	}

	/**
	 * Returns a list of the {@link RepositoryLogEntry} related to the given
	 * project. The list is limited in size by the given number.
	 */
	public List<RepositoryLogEntry> getRepositoryLogEntries(String projectName, ServerDetails serverDetails,
			int numberOfEntries, String branch) throws ServiceCallException {
		ListMap<String, String> options = new ListMap<>();
		options.add("numberOfEntries", Integer.toString(numberOfEntries));

		// Without a branch no t option is sent. With a branch the request is pinned to the latest
		// commit on that branch.
		if (branch != null) {
			options.add("t", CommitDescriptor.latestOnBranch(branch).toServiceCallFormat());
		}
		List<RepositoryLogEntry> logEntries = ServiceClientUtils.uniformPathGetCall("repository-log-range",
				List.class, "", projectName, serverDetails, options);
		// A null result is turned into an exception, so callers always get a non-null list.
		if (logEntries == null) {
			throw new ServiceCallException("Call to repository-log-range for project " + projectName + " returned null");
		}

		return logEntries;
	}

	/**
	 * Returns a list of the {@link RepositoryLogEntry} with the given
	 * timestamps related to the given project.
	 */
	public List<RepositoryLogEntry> getRepositoryLogEntries(String projectName, ServerDetails serverDetails,
			List<Long> timestamps) throws ServiceCallException {

		// Only null is rejected. An empty list passes this check.
		CCSMAssert.isNotNull(timestamps, "No timestamps specified");

		// Construct service ID from the comma-separated timestamps
		String id = StringUtils.concat(timestamps, ",");

		// The joined timestamps are used as the uniform-path argument. For example, [1000, 2000]
		// gives the id "1000,2000".
		return ServiceClientUtils.uniformPathGetCall("repository-log-list/", List.class, id, projectName,
				serverDetails);
	}

	/**
	 * Returns the {@link List<CloneInfo>} for the element with the given
	 * uniform path
	 */
	public List<CloneInfo> getCloneInfo(String uniformPath, String projectName, ServerDetails serverDetails)
			throws ServiceCallException {

		return getCloneInfo(uniformPath, projectName, serverDetails, false);
	}

	/**
	 * Returns the {@link List<CloneInfo>} for the element with the given
	 * uniform path
	 */
	public List<CloneInfo> getCloneInfo(String uniformPath, String projectName, ServerDetails serverDetails,
			boolean recursive) throws ServiceCallException {
		ListMap<String, String> options = new ListMap<>();
		// The flag is always sent, as "true" or "false".
		options.add("recursive", String.valueOf(recursive));

		return ServiceClientUtils.uniformPathGetCall("clones", List.class, uniformPath, projectName, serverDetails,
				options);
	}

	/** Returns the findings for the given uniform path. */
	public List<TrackedFinding> getFindings(String uniformPath, String projectName, CommitDescriptor commitDescriptor,
			ServerDetails serverDetails) throws ServiceCallException {
		return getFindings(uniformPath, projectName, null, commitDescriptor, false, serverDetails);
	}

	/** Returns the findings for the given uniform path. */
	public List<TrackedFinding> getFindings(String uniformPath, String projectName, ServerDetails serverDetails)
			throws ServiceCallException {
		return getFindings(uniformPath, projectName, null, null, false, serverDetails);
	}

	/**
	 * Returns the findings summary for the given uniform path.
	 */
	public List<FindingsSummaryCategoryInfo> getFindingsSummary(String uniformPath, String projectName,
			ServerDetails serverDetails) throws ServiceCallException {
		// Builds api/projects/<project>/findings/summary?uniform-path=<path>. For project "p" and
		// path "src" the request is api/projects/p/findings/summary?uniform-path=src.
		return getWebTarget(serverDetails).path("api/projects").path(projectName).path("findings/summary")
				.queryParam("uniform-path", uniformPath).request()
				.get(getParameterizedListType(FindingsSummaryCategoryInfo.class));
	}

	/**
	 * Returns the findings summary for the given uniform path at the given
	 * commit.
	 */
	public List<FindingsSummaryCategoryInfo> getFindingsSummary(String uniformPath, String projectName,
			ServerDetails serverDetails, CommitDescriptor commitDescriptor) throws ServiceCallException {
		// Same path as the commit-less overload, plus a t query parameter. commitDescriptor must
		// not be null.
		return getWebTarget(serverDetails).path("api/projects").path(projectName).path("findings/summary")
				.queryParam("uniform-path", uniformPath)
				.queryParam("t", commitDescriptor.toServiceCallFormat()).request()
				.get(getParameterizedListType(FindingsSummaryCategoryInfo.class));
	}

	/**
	 * Returns all findings within the given uniform path (recursively).
	 */
	public List<TrackedFinding> getFindingsRecursive(String uniformPath, String projectName,
			ServerDetails serverDetails) throws ServiceCallException {
		return getFindingsRecursive(uniformPath, projectName, null, false, serverDetails);
	}

	/**
	 * @param baseline
	 *            the baseline revision or null for no baseline
	 * @param includeChangedCodeFindings
	 *            <code>true</code> to include findings in changed code
	 */
	public List<TrackedFinding> getFindingsRecursive(String uniformPath, String projectName, String baseline,
			boolean includeChangedCodeFindings, ServerDetails serverDetails) throws ServiceCallException {
		return getFindingsRecursive(uniformPath, projectName, baseline, includeChangedCodeFindings, serverDetails,
				null, false);
	}

	/**
	 * Returns the review backlog of the given project.
	 */
	public List<MelnevoIssue> getReviewBacklog(String projectName, ServerDetails serverDetails)
			throws ServiceCallException {
		return ServiceClientUtils.uniformPathGetCall("review-backlog", List.class, "", projectName, serverDetails);
	}

	public MelnevoIssue getIssue(String projectName, String id, ServerDetails serverDetails)
			throws ServiceCallException {
		// The issue id is passed in the uniform-path slot, with explicitly empty options.
		return ServiceClientUtils.uniformPathGetCall("issues", MelnevoIssue.class, id, projectName, serverDetails,
				new ListMap<>());
	}

	public List<String> getIssueIds(String projectName, ServerDetails serverDetails) throws ServiceCallException {
		return ServiceClientUtils.uniformPathGetCall("issues", List.class, "", projectName, serverDetails,
				new ListMap<>());
	}

	/**
	 * Put a task (for finding-blacklists)
	 */
	public static Integer putTask(String project, Task task, ServerDetails serverDetails) throws ServiceCallException {
		String url = ServiceClientUtils.getServiceUrl(serverDetails, project, "tasks");

		// The task id is concatenated to the service URL with no separator added here. The
		// resulting URL therefore depends on what getServiceUrl ends with.
		url += task.getId();
		try (CloseableHttpClient httpClient = ServiceClientUtils.getHttpClient(serverDetails)) {
			return ServiceClientUtils.executeRequest(httpClient, ServiceClientUtils.createPut(url, task),
					Integer.class);
		} catch (IOException e) {
			throw new ServiceCallException("Problem closing HTTP client", e);
		}
	}

	/**
	 * Returns a list of the {@link Task} related to the given project. The list
	 * can be filtered by criteria specified within the parameters
	 */
	public List<Task> getTasks(String projectName, Map<String, String> parameters, ServerDetails serverDetails)
			throws ServiceCallException {
		ListMap<String, String> options = new ListMap<>();
		// Each map entry becomes one option, in the map's key iteration order. An empty map sends
		// no filter options, and a null map throws NullPointerException.
		for (String parameterName : parameters.keySet()) {
			options.add(parameterName, parameters.get(parameterName));
		}
		return ServiceClientUtils.uniformPathGetCall("tasks", List.class, "", projectName, serverDetails, options);
	}

	/**
	 * Returns the test executions for the given test partition for the given
	 * test uniform path.
	 */
	public TestExecutionWithPartition getTestExecution(String partition, String uniformPathString, String projectName,
			ServerDetails serverDetails) throws ServiceCallException {
		// The plain string is converted into a test-type UniformPath before the call, so the
		// UniformPath overload of uniformPathGetCall is used.
		UniformPath uniformPath = UniformPathCompatibilityUtil.convert(UniformPath.EType.TEST, uniformPathString);
		return ServiceClientUtils.uniformPathGetCall("test-executions", TestExecutionWithPartition.class, uniformPath,
				projectName, serverDetails, ListMap.of("partition", partition));
	}

	/**
	 * Returns the ids of the tolerated findings.
	 * 
	 */
	public String[] getToleratedFindingIds(String projectId, String branchName, ServerDetails serverDetails)
			throws ServiceCallException {
		// The branch is resolved to its latest commit, so the ids reflect the current head of that
		// branch.
		return getWebTarget(serverDetails).path("api/projects").path(projectId).path("findings/tolerated/ids")
				.queryParam("t", CommitDescriptor.latestOnBranch(branchName).toServiceCallFormat()).request()
				.get(String[].class);
	}

	/**
	 * Returns the {@link FindingBlacklistInfo} for the given finding.
	 * 
	 */
	public FindingBlacklistInfo getToleratedFindingInfo(String projectId, String findingId, String branchName,
			ServerDetails serverDetails) throws ServiceCallException {
		return getWebTarget(serverDetails).path("api/projects").path(projectId).path("findings/tolerated")
				.path(findingId).queryParam("t", CommitDescriptor.latestOnBranch(branchName).toServiceCallFormat())
				.request().get(FindingBlacklistInfo.class);
	}

	/**
	 * Removes a finding from the tolerated findings.
	 * 
	 * @throws ServiceCallException
	 */
	public void unmarkFindingTolerated(String projectId, String findingId, String branchName,
			ServerDetails serverDetails) throws ServiceCallException {
		// Removal sends no blacklist info. The body carries only the one finding id.
		getWebTarget(serverDetails).path("api/projects").path(projectId).path("findings/tolerated")
				.queryParam("t", CommitDescriptor.latestOnBranch(branchName).toServiceCallFormat())
				.queryParam("operation", EFindingBlacklistOperation.REMOVE).request()
				.put(Entity.json(new FindingBlacklistRequestBody(null, Collections.singletonList(findingId))));
	}

	/**
	 * Marks a finding as tolerated.
	 * 
	 * @throws ServiceCallException
	 */
	public void markFindingTolerated(String projectId, FindingBlacklistInfo findingBlacklistInfo, String branchName,
			ServerDetails serverDetails) throws ServiceCallException {
		addFindingBlacklistInfo(projectId, findingBlacklistInfo, branchName, serverDetails, "tolerated");
	}

	/**
	 * Marks a finding as false positive.
	 * 
	 * @throws ServiceCallException
	 */
	public void markFindingFalsePositive(String projectId, FindingBlacklistInfo findingBlacklistInfo, String branchName,
			ServerDetails serverDetails) throws ServiceCallException {
		addFindingBlacklistInfo(projectId, findingBlacklistInfo, branchName, serverDetails, "false-positive");
	}

	/**
	 * Shared by tolerated and false-positive marking. serviceName becomes the last path segment,
	 * for example api/projects/<id>/findings/false-positive. findingBlacklistInfo must not be
	 * null, because its finding id is read for the body.
	 */
	private void addFindingBlacklistInfo(String projectId, FindingBlacklistInfo findingBlacklistInfo, String branchName,
			ServerDetails serverDetails, String serviceName) throws ServiceCallException {
		getWebTarget(serverDetails).path("api/projects").path(projectId).path("findings").path(serviceName)
				.queryParam("t", CommitDescriptor.latestOnBranch(branchName).toServiceCallFormat())
				.queryParam("operation", EFindingBlacklistOperation.ADD).request()
				.put(Entity.json(new FindingBlacklistRequestBody(findingBlacklistInfo,
						Collections.singletonList(findingBlacklistInfo.getFindingId()))));
	}

	/** Gets the source artifact for the specific Uniform Path. */
	public String getSourceCode(String uniformPath, String projectName, ServerDetails serverDetails)
			throws ServiceCallException {
		return getSourceCode(null, uniformPath, projectName, serverDetails);
	}

	/**
	 * Returns List of timestamps for a CR
	 */
	public List<Long> getRepositoryLogByCR(String uniformPath, String projectName, ServerDetails serverDetails)
			throws ServiceCallException {
		return ServiceClientUtils.uniformPathGetCall("repository-timestamp-by-issue/", List.class, uniformPath,
				projectName, serverDetails);
	}

	/**
	 * Uploads an analysis profile to the server.
	 * 
	 * @return the keyword identifying the profile on the server
	 * @throws ServiceCallException
	 */
	public String uploadAnalysisProfile(Resource analysisProfile, ServerDetails serverDetails)
			throws ServiceCallException {
		// The empty string means no query options are appended to the upload URL.
		return uploadConfigurationFile("analysis-profile-export", "analysisProfile", analysisProfile, serverDetails,
				"");
	}

	/**
	 * Uploads a project configuration (for import) to the server.
	 */
	public String uploadProjectConfiguration(Resource projectConfig, ServerDetails serverDetails)
			throws ServiceCallException {
		return uploadConfigurationFile("project-configuration-export", "projectConfiguration", projectConfig,
				serverDetails, "");
	}

	/**
	 * Uploads a project configuration (for import) to the server.
	 */
	public String uploadProjectConfiguration(File projectConfig, ServerDetails serverDetails)
			throws ServiceCallException {
		return uploadConfigurationFile("project-configuration-export", "projectConfiguration", projectConfig,
				serverDetails, "");
	}

	/**
	 * Uploads a project backup to the server.
	 */
	public String importProjectBackup(Resource backupFile, ServerDetails serverDetails) throws ServiceCallException {
		// The fail-on-error option is appended to the import URL.
		return uploadConfigurationFile("import-backup", "backup", backupFile, serverDetails,
				ServiceClientUtils.createOptionString("fail-on-error", "true"));
	}

	/**
	 * Uploads a file to the server.
	 * 
	 * @param targetService
	 *            The target service the file is uploaded to
	 * @param parameterName
	 *            the name of the parameter used as file argument for the service
	 * @return the URL of the uploaded config on the server
	 * @throws ServiceCallException
	 */
	public String uploadConfigurationFile(String targetService, String parameterName, Resource configFile,
			ServerDetails serverDetails, String options) throws ServiceCallException {
		// The single resource is wrapped in a one-element list under the given parameter name.
		HttpEntity multiPartEntity = ServiceClientUtils.createMultiPartEntity(parameterName,
				Collections.singletonList(configFile));

		return postMultiPartEntity(targetService, multiPartEntity, serverDetails, null, options);
	}

	/**
	 * Uploads a file to the server.
	 *
	 * @param targetService
	 *            The target service the file is uploaded to
	 * @param parameterName
	 *            the name of the parameter used as file argument for the service
	 * @return the URL of the uploaded config on the server
	 * @throws ServiceCallException
	 */
	public String uploadConfigurationFile(String targetService, String parameterName, File configFile,
			ServerDetails serverDetails, String options) throws ServiceCallException {
		HttpEntity multiPartEntity = ServiceClientUtils.createMultiPartEntityForFiles(parameterName,
				Collections.singletonList(configFile));

		return postMultiPartEntity(targetService, multiPartEntity, serverDetails, null, options);
	}

	/**
	 * Posts a multi part entity to a service of the server.
	 * 
	 * @param targetService
	 *            The target service the file is uploaded to
	 * @return the URL of the uploaded config on the server
	 */
	public String postMultiPartEntity(String targetService, HttpEntity entity, ServerDetails serverDetails)
			throws ServiceCallException {
		// A null project means a global service, and the empty options string adds no query.
		return postMultiPartEntity(targetService, entity, serverDetails, null, "");
	}

	/**
	 * Posts a multi part entity to a service of the server.
	 * 
	 * @param targetService
	 *            The target service the file is uploaded to
	 * @param project
	 *            the project name or null if it an global service (not
	 *            project-specific).
	 * @return the identifier on the server provided for the passed object
	 */
	public String postMultiPartEntity(String targetService, HttpEntity entity, ServerDetails serverDetails,
			String project, String options) throws ServiceCallException {
		// The options string is appended to the service URL as is. It must therefore be empty or a
		// complete query string, such as one from createOptionString. A null project addresses a
		// global, non-project service.
		String url = ServiceClientUtils.getServiceUrl(serverDetails, project, targetService) + options;
		// Try-with-resources closes the client after every request, so each call opens its own
		// connection. The IOException caught covers the whole block, including close, and is
		// rethrown as ServiceCallException.
		try (CloseableHttpClient httpClient = ServiceClientUtils.getHttpClient(serverDetails)) {
			HttpPost post = new HttpPost(url);
			post.setEntity(entity);
			return ServiceClientUtils.executeRequest(httpClient, post, String.class);
		} catch (IOException e) {
			throw new ServiceCallException("Problem closing HTTP client", e);
		}
	}

	/**
	 * Puts the server option with the given name to the server.
	 * 
	 * @return the response of the server
	 * @throws ServiceCallException
	 */
	public String putServerOption(String optionName, IOption optionValue, ServerDetails serverDetails)
			throws ServiceCallException {
		String endpoint = "options";
		// The option name becomes the value of the name query parameter on <options service
		// URL>server.
		String url = ServiceClientUtils.getServiceUrl(serverDetails, null, endpoint) + "server?name=" + optionName;
		try (CloseableHttpClient httpClient = ServiceClientUtils.getHttpClient(serverDetails)) {
			return ServiceClientUtils.executeRequest(httpClient, ServiceClientUtils.createPut(url, optionValue),
					String.class);
		} catch (IOException e) {
			throw new ServiceCallException("Problem closing HTTP client", e);
		}
	}

	/**
	 * Create the external credentials.
	 * 
	 * @param credentialsName
	 *            The name of the external credentials that should be created.
	 * @param externalCredentials
	 *            The external credentials as json object.
	 * @param serverDetails
	 *            The server details.
	 * 
	 * @return The status string.
	 * 
	 * @throws ServiceCallException
	 *             Thrown if the external credentials could not be created.
	 */
	public String createExternalCredentials(String credentialsName, Object externalCredentials,
			ServerDetails serverDetails) throws ServiceCallException {
		// The credentials name becomes a path segment after external-credentials/.
		String endpoint = "external-credentials/" + credentialsName;
		String url = ServiceClientUtils.getServiceUrl(serverDetails, null, endpoint);
		try (CloseableHttpClient httpClient = ServiceClientUtils.getHttpClient(serverDetails)) {
			return ServiceClientUtils.executeRequest(httpClient,
					ServiceClientUtils.createPut(url, externalCredentials), String.class);
		} catch (IOException e) {
			throw new ServiceCallException("Problem closing HTTP client", e);
		}
	}

	/**
	 * Performs a command on the Melnevo server, e.g. to start or stop the
	 * scheduler.
	 */
	public String schedulerCommand(ESchedulerCommand command, ServerDetails serverDetails) throws ServiceCallException {
		String endpoint = "scheduler/";
		// The enum constant name is appended after "scheduler/". The POST carries no body.
		String url = ServiceClientUtils.getServiceUrl(serverDetails, null, endpoint) + command.name();
		HttpPost post = new HttpPost(url);
		try (CloseableHttpClient httpClient = ServiceClientUtils.getHttpClient(serverDetails)) {
			return ServiceClientUtils.executeRequest(httpClient, post, String.class);
		} catch (IOException e) {
			throw new ServiceCallException("Problem closing HTTP client", e);
		}
	}

	/**
	 * Sets the scheduler mode for the server
	 * 
	 * @param mode
	 *            The scheduling mode to set.
	 */
	public String setSchedulerMode(ProjectSchedulingFilter.ESchedulingMode mode, ServerDetails serverDetails)
			throws ServiceCallException {
		String endpoint = "scheduler-pause/";
		// The enum constant name is appended after "scheduler-pause/". The PUT carries no body.
		String url = ServiceClientUtils.getServiceUrl(serverDetails, null, endpoint) + mode.name();

		HttpPut put = new HttpPut(url);
		try (CloseableHttpClient httpClient = ServiceClientUtils.getHttpClient(serverDetails)) {
			return ServiceClientUtils.executeRequest(httpClient, put, String.class);
		} catch (IOException e) {
			throw new ServiceCallException("Problem closing HTTP client", e);
		}
	}

	/**
	 * Returns a set with the {@link TokenElementChurnInfo} for all elements
	 * changed in the given time range.
	 */
	public List<TokenElementChurnInfo> getTokenElementChurn(String uniformPath, String projectName,
			ServerDetails serverDetails, long from, long to) throws ServiceCallException {
		ListMap<String, String> options = new ListMap<>();
		// Both bounds go as decimal strings in t1 and t2. No ordering check is made here.
		options.add("t1", Long.toString(from));
		options.add("t2", Long.toString(to));
		return ServiceClientUtils.uniformPathGetCall("element-churn", List.class, uniformPath, projectName,
				serverDetails, options);
	}

	/***
	 * Starts a new session for external analysis and returns the session id for
	 * uploading the actual data or an error message.
	 * 
	 * @param commitDescriptor
	 *            The commit descriptor.
	 * @param message
	 *            The upload message.
	 * @param partition
	 *            The partition.
	 * @param projectName
	 *            Name of the project.
	 * @param serverDetails
	 *            The server details.
	 * 
	 * @return The session id status or an error message.
	 * 
	 * @throws ServiceCallException
	 *             Thrown if the session could not be opened.
	 */
	public String openExternalAnalysisSession(CommitDescriptor commitDescriptor, String message, String partition,
			String projectName, ServerDetails serverDetails) throws ServiceCallException {
		return openExternalAnalysisSession(commitDescriptor, message, partition, projectName, serverDetails, false,
				false);
	}

	/**
	 * Starts a new session for external analysis and returns the session id for
	 * uploading the actual data or an error message.
	 * 
	 * @param commitDescriptor
	 *            The commit descriptor.
	 * @param message
	 *            The upload message.
	 * @param partition
	 *            The partition.
	 * @param projectName
	 *            Name of the project.
	 * @param serverDetails
	 *            The server details.
	 * @param adjustTimestamp
	 *            The adjust timestamp if this branch has already HEAD further than
	 *            the timestamp of this upload
	 * @param moveToLastCommit
	 *            The flag to move to last commit instead of throwing exception if
	 *            this branch has already HEAD further than the timestamp of this
	 *            upload
	 * 
	 * @return The session id status or an error message.
	 * 
	 * @throws ServiceCallException
	 *             Thrown if the session could not be opened.
	 */
	public String openExternalAnalysisSession(CommitDescriptor commitDescriptor, String message, String partition,
			String projectName, ServerDetails serverDetails, boolean adjustTimestamp, boolean moveToLastCommit)
			throws ServiceCallException {
		// The boolean flags go as lowercase "true"/"false" strings. commitDescriptor must not be
		// null, because it is dereferenced for the t option.
		ListMap<String, String> options = new ListMap<>();
		options.add("t", commitDescriptor.toServiceCallFormat());
		options.add("message", message);
		options.add("partition", partition);
		options.add("adjusttimestamp", Boolean.toString(adjustTimestamp));
		options.add("movetolastcommit", Boolean.toString(moveToLastCommit));
		String sessionId = ServiceClientUtils.uniformPathGetCall(EXTERNAL_ANALYSIS_IMPORT_SERVICE_ID, String.class, "",
				projectName, serverDetails, options);

		// A null answer is turned into an exception, so callers never receive a null session id.
		if (sessionId == null) {
			throw new ServiceCallException("No session ID returned from the server!");
		}

		return sessionId;
	}

	/**
	 * Upload external analysis data and return the provided session id or an error
	 * message.
	 * 
	 * @return The session if or an error message if the upload fails.
	 */
	public String uploadExternalAnalysisResults(String sessionId, ExternalAnalysisImportInfos importInfos,
			String projectName, ServerDetails serverDetails) throws ServiceCallException {
		// The upload uses PUT on <external-analysis service URL><sessionId>. The same URL is used
		// by commitExternalAnalysisSession with POST. A session must therefore be opened first,
		// then receive its uploads, and only then be committed.
		String urlString = ServiceClientUtils.getServiceUrl(serverDetails, projectName,
				EXTERNAL_ANALYSIS_IMPORT_SERVICE_ID) + sessionId;

		try (CloseableHttpClient httpClient = ServiceClientUtils.getHttpClient(serverDetails)) {
			return ServiceClientUtils.executeRequest(httpClient, ServiceClientUtils.createPut(urlString, importInfos),
					String.class);
		} catch (IOException e) {
			throw new ServiceCallException("Problem closing HTTP client", e);
		}
	}

	/**
	 * Upload external analysis results to the server.
	 * 
	 * @param sessionId
	 *            The session id.
	 * @param projectName
	 *            The name of the project.
	 * @param serverDetails
	 *            The server details.
	 * 
	 * @return A status string or the empty string.
	 * 
	 * @throws ServiceCallException
	 *             Thrown if the analysis could not be completed.
	 */
	public String commitExternalAnalysisSession(String sessionId, String projectName, ServerDetails serverDetails)
			throws ServiceCallException {
		// POST with an empty body on the session URL finishes the session that earlier PUTs
		// filled.
		String urlString = ServiceClientUtils.getServiceUrl(serverDetails, projectName,
				EXTERNAL_ANALYSIS_IMPORT_SERVICE_ID) + sessionId;

		try (CloseableHttpClient httpClient = ServiceClientUtils.getHttpClient(serverDetails)) {
			return ServiceClientUtils.executeRequest(httpClient, ServiceClientUtils.createPost(urlString, ""),
					String.class);
		} catch (IOException e) {
			throw new ServiceCallException("Problem closing HTTP client", e);
		}
	}

	/**
	 * Create the default analysis profiles for all projects of this melnevo
	 * server.
	 * 
	 * @param serverDetails
	 * 
	 * @throws ServiceCallException
	 *             Thrown if the analysis profiles could not be created.
	 */
	public void createDefaultAnalysisProfiles(ServerDetails serverDetails) throws ServiceCallException {
		// The response is discarded. The call is made only for its effect on the server.
		ServiceClientUtils.uniformPathGetCall("create-default-analysis-profiles", String.class, "", null,
				serverDetails);
	}

	/**
	 * Retrieves the information of the given user group. Throws an exception if the
	 * group doesn't exist.
	 * 
	 * @param groupName
	 * @throws ServiceCallException
	 */
	public UserGroup getUserGroup(String groupName, ServerDetails serverDetails) throws ServiceCallException {
		return ServiceClientUtils.uniformPathGetCall("user-groups", UserGroup.class, groupName, null, serverDetails);
	}

	/**
	 * Returns the worker log entries for the given short entries with detail
	 * messages. The nth detail string in the returned list corresponds to the nth
	 * entry in the given list.
	 */
	public List<String> getWorkerLogEntryDetails(List<ShortWorkerLog> shortLogEntries, ServerDetails serverDetails,
			String projectName) {
		// CollectionUtils.map keeps the input order, so the nth detail string belongs to the nth
		// short entry. Retrieval failures show up as message text in their slot, so the result has
		// the same length as the input.
		return CollectionUtils.map(shortLogEntries,
				shortLogEntry -> getWorkerLogDetailMessage(shortLogEntry, serverDetails, projectName));
	}

	/**
	 * Returns the service log entries for the given short entries with detail
	 * messages. The nth detail string in the returned list corresponds to the nth
	 * entry in the given list.
	 */
	public List<String> getServiceLogEntryDetails(List<ShortServiceLog> shortLogEntries, ServerDetails serverDetails,
			String projectName) {
		return CollectionUtils.map(shortLogEntries,
				shortLogEntry -> getServiceLogDetailMessage(shortLogEntry, serverDetails, projectName));
	}

	/**
	 * Returns the worker log error message for the given short log entry.
	 */
	public String getWorkerLogDetailMessage(ShortWorkerLog shortLogEntry, ServerDetails serverDetails,
			String projectName) {
		return getDetailLogMessage("worker", shortLogEntry, serverDetails, projectName);
	}

	/**
	 * Returns the service log error message for the given short log entry.
	 * 
	 */
	public String getServiceLogDetailMessage(ShortServiceLog shortLogEntry, ServerDetails serverDetails,
			String projectName) {
		return getDetailLogMessage("service", shortLogEntry, serverDetails, projectName);
	}

	/**
	 * Builds api/logs/<service>/details/<timestamp>, or
	 * api/projects/<project>/logs/<service>/details/<timestamp> when projectName is not empty. For
	 * example, a worker entry with timestamp 1500 in project "p" requests
	 * api/projects/p/logs/worker/details/1500. A ServiceCallException, an error status or a failed
	 * connection becomes a message string instead of an exception, so callers always get text back
	 * for each entry.
	 */
	private static String getDetailLogMessage(String detailedLogServiceName, ShortLogEntryBase shortLogEntry,
			ServerDetails serverDetails, String projectName) {
		try {
			WebTarget webTarget = getWebTarget(serverDetails).path("api");
			if (!StringUtils.isEmpty(projectName)) {
				webTarget = webTarget.path("projects").path(projectName);
			}
			DetailedLogEntryBase detailedLogEntry = webTarget.path("logs").path(detailedLogServiceName).path("details")
					.path("" + shortLogEntry.getTimestamp()).request().get(DetailedLogEntryBase.class);
			String errorMessage = detailedLogEntry.getFormattedLogEntry();
			if (!StringUtils.isEmpty(errorMessage)) {
				return errorMessage;
			}
			// An empty formatted entry is replaced with a fixed placeholder, so callers never
			// receive an empty string.
			return "(Server returned empty worker log error message.)";
		} catch (ServiceCallException | ProcessingException | WebApplicationException e) {
			return "(Error retrieving worker log message for timestamp " + shortLogEntry.getTimestamp() + ": '"
					+ e.getMessage() + "')";
		}
	}

	/**
	 * Retrieves the analysis progress.
	 * 
	 * @param projectName
	 * @throws ServiceCallException
	 */
	public List<AnalysisProgressDescriptor> getAnalysisProgress(String projectName, ServerDetails serverDetails)
			throws ServiceCallException {

		return ServiceClientUtils.simpleGetCall("analysis-progress", List.class, projectName, serverDetails);
	}

	/**
	 * Retrieves the most recent {@link RepositoryLogEntry} for a given branch.
	 * 
	 */
	public RepositoryLogEntry getLatestRepositoryLogEntryOnBranch(String projectName, ServerDetails serverDetails,
			String branch) throws ServiceCallException {
		// Asks for exactly one entry on the branch. A null or empty answer becomes an exception,
		// so entries.get(0) below always has an element.
		List<RepositoryLogEntry> entries = ServiceClientUtils.uniformPathGetCall("repository-log-range", List.class,
				"", projectName, serverDetails, ListMap.of("numberOfEntries", "1", "branches", branch));
		if (entries == null || entries.isEmpty()) {
			throw new ServiceCallException("Unable to get latest commit for branch " + branch);
		}

		return entries.get(0);
	}

	/**
	 * Uploads external analysis reports without a path prefix with a new session
	 * id.
	 */
	public void uploadExternalAnalysisReports(String project, EReportFormat reportFormat,
			CommitDescriptor commitDescriptor, String commitMessage, String partition, ServerDetails serverDetails,
			Resource... reportFiles) throws ServiceCallException {
		// Null path prefix and null session id make the internal upload omit both options.
		uploadExternalAnalysisReports(project, reportFormat, commitDescriptor, commitMessage, partition, serverDetails,
				null, null, reportFiles);
	}

	/**
	 * Uploads external analysis reports
	 * 
	 * @param project
	 *            Name of the project
	 * @param reportFormat
	 *            Format of the report, find all supported formats at
	 *            {@link EReportFormat}
	 * @param commitDescriptor
	 *            The commit descriptor
	 * @param commitMessage
	 *            The commit message
	 * @param partition
	 *            Name of the partition
	 * @param serverDetails
	 *            The {@link ServerDetails} containing url, username and password of
	 *            the target melnevo server
	 * @param pathPrefix
	 *            The path prefix
	 * @param sessionId
	 *            The id of an external analysis session
	 * @param reportFiles
	 *            The files to be uploaded, all files must be in the given format
	 * @throws ServiceCallException
	 *             If the server returns with an unsuccessful status
	 */
	public void uploadExternalAnalysisReports(String project, EReportFormat reportFormat,
			CommitDescriptor commitDescriptor, String commitMessage, String partition, ServerDetails serverDetails,
			String pathPrefix, String sessionId, Resource... reportFiles) throws ServiceCallException {

		// The varargs array is viewed as a list. Every file goes under the same "report" part
		// name.
		HttpEntity multiPartEntity = ServiceClientUtils.createMultiPartEntity("report", Arrays.asList(reportFiles));
		uploadExternAnalysisReportsInternal(project, reportFormat, commitDescriptor, commitMessage, partition,
				serverDetails, pathPrefix, sessionId, multiPartEntity);
	}

	/**
	 * Uploads external analysis reports
	 * 
	 * @param project
	 *            Name of the project
	 * @param reportFormat
	 *            Format of the report, find all supported formats at
	 *            {@link EReportFormat}
	 * @param commitDescriptor
	 *            The commit descriptor
	 * @param commitMessage
	 *            The commit message
	 * @param partition
	 *            Name of the partition
	 * @param serverDetails
	 *            The {@link ServerDetails} containing url, username and password of
	 *            the target melnevo server
	 * @param pathPrefix
	 *            The path prefix
	 * @param sessionId
	 *            The id of an external analysis session
	 * @param reportFiles
	 *            The files to be uploaded, all files must be in the given format
	 * @throws ServiceCallException
	 *             If the server returns with an unsuccessful status
	 */
	public void uploadExternalAnalysisReports(String project, EReportFormat reportFormat,
			CommitDescriptor commitDescriptor, String commitMessage, String partition, ServerDetails serverDetails,
			String pathPrefix, String sessionId, File... reportFiles) throws ServiceCallException {

		HttpEntity multiPartEntity = ServiceClientUtils.createMultiPartEntityForFiles("report",
				Arrays.asList(reportFiles));
		uploadExternAnalysisReportsInternal(project, reportFormat, commitDescriptor, commitMessage, partition,
				serverDetails, pathPrefix, sessionId, multiPartEntity);
	}

	private void uploadExternAnalysisReportsInternal(String project, EReportFormat reportFormat,
			CommitDescriptor commitDescriptor, String commitMessage, String partition, ServerDetails serverDetails,
			String pathPrefix, String sessionId, HttpEntity multiPartEntity) throws ServiceCallException {
		// Format, message, partition and commit are always added. path-prefix and session are left
		// out entirely when null, which is what the shorter overload relies on by passing null for
		// both.
		ListMap<String, String> options = new ListMap<>();
		options.add("format", reportFormat.name());
		options.add("message", commitMessage);
		options.add("partition", partition);
		options.add("t", commitDescriptor.toServiceCallFormat());
		options.addIfNotNull("path-prefix", pathPrefix);
		options.addIfNotNull("session", sessionId);

		// The option string is appended to the external-report service URL of the given project.
		String response = postMultiPartEntity("external-report", multiPartEntity, serverDetails, project,
				ServiceClientUtils.createOptionString(options));

		// Any response other than exactly "success" fails this assertion.
		CCSMAssert.isTrue(response.equals("success"), "This service should always return success");
	}

	/**
	 * Uploads non-code metrics as JSON content.
	 *
	 * @param project
	 *            The project.
	 * @param commit
	 *            The commit.
	 * @param partition
	 *            The partition.
	 * @param uploadMessage
	 *            The upload message.
	 * @param adjustTimestamp
	 *            The adjust timestamp if this branch already has a HEAD further
	 *            than the timestamp of this upload
	 * @param nonCodeMetric
	 *            The non-code metrics to upload.
	 * @throws ServiceCallException
	 */
	public static void uploadNonCodeMetrics(ServerDetails serverDetails, String project, CommitDescriptor commit,
			String partition, String uploadMessage, boolean adjustTimestamp, Object... nonCodeMetric)
			throws ServiceCallException {
		ListMap<String, String> options = new ListMap<>();
		options.add("adjustTimestamp", String.valueOf(adjustTimestamp));
		options.add("message", uploadMessage);
		options.add("partition", partition);
		options.add("t", commit.toServiceCallFormat());
		// Skips the session workflow, so this single PUT both uploads and completes the import.
		options.add("skip-session", "true");
		String url = ServiceClientUtils.getServiceUrl(serverDetails, project, "add-non-code-metrics")
				+ ServiceClientUtils.createOptionString(options);
		// performCall receives the server details and a prepared request rather than a client, and
		// the response is read as a String.
		String response = ServiceClientUtils.performCall(String.class, serverDetails,
				ServiceClientUtils.createPutForJsonContent(url, nonCodeMetric));
		CCSMAssert.isTrue(response.equals("success"), "This service should always return success");
	}

	/**
	 * Delete an external upload with provided timestamp.
	 * 
	 * @param serverDetails
	 * 
	 * 
	 * @param projectName
	 *            The name of the project.
	 * @param commit
	 *            The commit which needs to be deleted.
	 * @throws ServiceCallException
	 */
	public void deleteExternalUpload(ServerDetails serverDetails, String projectName, CommitDescriptor commit)
			throws ServiceCallException {
		// Deletes the upload of one commit. The partition variant below hits the same endpoint but
		// keys the deletion on the partition option instead.
		ListMap<String, String> options = new ListMap<>();
		options.add("t", commit.toServiceCallFormat());
		ServiceClientUtils.uniformPathDeleteCall("external-result-upload", String.class, "", projectName,
				serverDetails, options);
	}

	/**
	 * Deletes an external upload partition based on the given information.
	 * 
	 * @param serverDetails
	 * @param projectName
	 *            The name of the project.
	 * @param partition
	 *            The partition name.
	 * @throws ServiceCallException
	 */
	public void deleteExternalUploadPartition(ServerDetails serverDetails, String projectName, String partition)
			throws ServiceCallException {
		ListMap<String, String> options = new ListMap<>();
		options.add("partition", partition);
		ServiceClientUtils.uniformPathDeleteCall("external-result-upload", String.class, "", projectName,
				serverDetails, options);
	}

	/**
	 * Returns the test coverage per line.
	 * 
	 * @param uniformPath
	 *            The uniform path.
	 * @param projectName
	 *            The project name.
	 * @param serverDetails
	 *            The server details.
	 * @param includeMethodLevelCoverage
	 *            Whether to include method coverage.
	 * @throws ServiceCallException
	 */
	public LineCoverageInfo getTestCoverage(String uniformPath, String projectName, ServerDetails serverDetails,
			boolean includeMethodLevelCoverage, CommitDescriptor commit) throws ServiceCallException {
		ListMap<String, String> options = new ListMap<>();
		// The commit is sent only together with method-level coverage. When the flag is false,
		// commit is never read and may be null, and the request carries no t option at all.
		if (includeMethodLevelCoverage) {
			options.add("include-method-coverage", Boolean.toString(true));
			options.add("t", commit.toServiceCallFormat());
		}
		return ServiceClientUtils.uniformPathGetCall("test-coverage", LineCoverageInfo.class, uniformPath, projectName,
				serverDetails, options);
	}

	/**
	 * Returns the test coverage per line.
	 * 
	 * @param uniformPath
	 *            The uniform path.
	 * @param projectName
	 *            The project name.
	 * @param serverDetails
	 *            The server details.
	 * @param includeMethodLevelCoverage
	 *            Whether to include method coverage.
	 * @throws ServiceCallException
	 */
	public LineCoverageInfo getTestCoverage(String uniformPath, String projectName, ServerDetails serverDetails,
			boolean includeMethodLevelCoverage) throws ServiceCallException {
		ListMap<String, String> options = new ListMap<>();
		// Without method-level coverage no options are sent.
		if (includeMethodLevelCoverage) {
			options.add("include-method-coverage", Boolean.toString(true));
		}
		return ServiceClientUtils.uniformPathGetCall("test-coverage", LineCoverageInfo.class, uniformPath, projectName,
				serverDetails, options);
	}

	/** Returns the default branch name. */
	public String getDefaultBranchName(String projectName, ServerDetails serverDetails) throws ServiceCallException {
		// Reads the branch info of the project and returns only its default branch name.
		BranchesInfo branchInfo = ServiceClientUtils.simpleGetCall("branches", BranchesInfo.class, projectName,
				serverDetails);
		return branchInfo.getDefaultBranchName();
	}

	/**
	 * Creates a web target for the given server details.
	 */
	public static WebTarget getWebTarget(ServerDetails serverDetails) throws ServiceCallException {
		// Each call builds a new JAX-RS client with its own SSL context, basic-auth credentials,
		// serializers and timeouts. The only checked failure converted here is the
		// KeyManagementException from initialising the SSL context.
		try {
			ClientBuilder clientBuilder = ClientBuilder.newBuilder();

			// The context from createDefault is initialised again below with null key and trust
			// managers and a fresh SecureRandom. The call site is inside the try block, so an init
			// failure is reported as a ServiceCallException.
			SSLContext sslContext = SSLContexts.createDefault();
			// Null trust managers select the platform's default certificate validation
			sslContext.init(null, null, new SecureRandom());
			clientBuilder.sslContext(sslContext);

			HttpAuthenticationFeature feature = HttpAuthenticationFeature.basicBuilder()
					.credentials(serverDetails.getUsername(), serverDetails.getPassword()).build();
			ClientConfig clientConfig = new ClientConfig();
			clientConfig.register(feature);
			// Both the XML and JSON serializers are registered, so entities in either format can
			// be read and written by clients built here.
			clientConfig.register(XmlSerializer.class);
			clientConfig.register(JsonSerializer.class);
			clientBuilder.withConfig(clientConfig);

			// One value bounds both connecting and reading. With 30, each phase may take up to 30
			// seconds, so a call can take about 60 seconds in total.
			int timeoutSeconds = serverDetails.getTimeoutSeconds();
			clientBuilder.connectTimeout(timeoutSeconds, TimeUnit.SECONDS);
			clientBuilder.readTimeout(timeoutSeconds, TimeUnit.SECONDS);

			Client client = clientBuilder.build();
			// The target points at the server root URL. Callers append "api/..." path segments
			// themselves.
			return client.target(serverDetails.getUrl());
		} catch (KeyManagementException e) {
			throw new ServiceCallException("Error creating HTTP client: " + e.getMessage(), e);
		}
	}

	/**
	 * Returns the generic type for a parameterized list. This is needed for the JAX
	 * RS serializers to work correctly.
	 */
	public static <T> GenericType<List<T>> getParameterizedListType(Class<T> clazz) {
		// A class literal cannot name List<T>, and erasure drops T at runtime, so this hand-built
		// ParameterizedType carries the element class. For example,
		// getParameterizedListType(FindingsSummaryCategoryInfo.class) describes
		// List<FindingsSummaryCategoryInfo>.
		ParameterizedType parameterizedGenericType = new ParameterizedType() {

			@Override
			public Type[] getActualTypeArguments() {
				return new Type[] { clazz };
			}

			@Override
			public Type getRawType() {
				return List.class;
			}

			@Override
			public Type getOwnerType() {
				return List.class;
			}
		};
		// The JAX-RS reader uses the wrapped type to bind each JSON element to T. With only the
		// raw List.class, the element type would not reach the reader.
		return new GenericType<List<T>>(parameterizedGenericType) {
		};
	}
}
