/*
 * Serves a GET endpoint that assesses a project's metrics at one snapshot against a named
 * threshold configuration, optionally with a trend against a baseline commit. The endpoint wraps
 * the nullable baseline in an Optional, turns the "t" parameter into a history option and hands
 * both to the failure-handling method. That method calls the public static computation with the
 * request's storage info and user. Configuration errors become an empty list only for "Sidebar
 * Default" and an HTTP 500 otherwise. A baseline that cannot be resolved is logged and treated as
 * if no baseline were given.
 */
package com.melnevo.service.metrics.assessment;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.metrics.assessment.GroupAssessment;
import com.melnevo.service.issues.IssuesLastUpdatedContributor;
import com.melnevo.service.requirements_tracing.SpecItemsLastUpdatedContributor;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.cache.Cache;
import org.solmerio.engine.service.api.cache.RequestContributor;
import org.solmerio.engine.service.api.cache.etag.contributor.AnalysisStateContributor;
import org.solmerio.engine.service.api.cache.etag.contributor.MetricAssessmentContributor;
import org.solmerio.engine.service.api.util.UnresolvedCommitDescriptorUtils;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Produces an assessment based on a threshold configuration of a snapshot of a
 * given project.
 */
@Path("api/projects/{project}/metric-assessments")
public class MetricAssessmentService extends ApiBase {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Query parameter key "configuration-name" for the threshold configuration; the CSV export
	 * endpoint reads the same constant, so both endpoints accept the same key.
	 */
	public static final String THRESHOLD_CONFIGURATION_PARAMETER = "configuration-name";

	/**
	 * GET
	 *
	 * @param uniformPath     empty, for everything in the project, or a uniform
	 *                        path pattern that is applied to restrict what gets
	 *                        selected by the assessment
	 * @param commitString    A project timestamp string.
	 * @param thresholdConfig The name of a metric threshold configuration
	 *                        contained in the project configuration.
	 * @param baseline        The timestamp used as baseline for trends. If this
	 *                        parameter is missing, no trend is computed.
	 * @return A GroupAssessment object corresponding to all metrics and their
	 *         grouping.
	 */
	@GET
	@Cache(maxAge = 1, eTagContributors = {AnalysisStateContributor.class, RequestContributor.class,
			MetricAssessmentContributor.class, SpecItemsLastUpdatedContributor.class, IssuesLastUpdatedContributor.class })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@PublicApi(since = EMelnevoVersion.VERSION_6_1_0)
	@Operation(summary = "Get metric assessment", description = "Provides a list of metrics and their assessment for a given path and threshold configuration", tags = "Metrics")
	public List<GroupAssessment> getMetricAssessmentWithUniformPath(
			@Parameter(description = "Uniform path of requested file or directory.", required = true, allowEmptyValue = true) @QueryParam("uniform-path") UniformPath uniformPath,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commitString,
			@Parameter(description = "ID of the metric threshold configuration.") @QueryParam(THRESHOLD_CONFIGURATION_PARAMETER) String thresholdConfig,
			@Parameter(description = "The timestamp used as baseline for trends. If this parameter is missing, no trend is computed.") @QueryParam("baseline") UnresolvedCommitDescriptor baseline)
			throws StorageException {

		// An absent "baseline" query parameter arrives as null and becomes Optional.empty(), which
		// later means that no trend is computed.
		Optional<UnresolvedCommitDescriptor> optionalBaseline;
		if (baseline == null) {
			optionalBaseline = Optional.empty();
		} else {
			optionalBaseline = Optional.of(baseline);
		}

		// determineHistoryOption from ApiBase turns the "t" parameter into the snapshot's history
		// option. The uniform path is passed in its string form, so an empty path selects the
		// whole project, as the javadoc states.
		return computeAssessmentResultAndHandleFailures(uniformPath.toString(), determineHistoryOption(commitString),
				thresholdConfig, optionalBaseline);
	}

	/**
	 * Computes the metric assessment result as in
	 * {@link #computeAssessmentResult(String, IStorageInfo, String, HistoryAccessOption, User, Optional)}.
	 * Handles {@link MetricThresholdConfigurationException}s by logging an error
	 * message and returning an empty list instead for the <b>Sidebar Default</b>
	 * assessment.
	 */
	protected List<GroupAssessment> computeAssessmentResultAndHandleFailures(String uniformPath,
			HistoryAccessOption historyAccessOption, String thresholdConfig,
			Optional<UnresolvedCommitDescriptor> baseline) throws StorageException {
		// The exception is caught here and not in computeAssessmentResult, so the static method
		// still throws it to other callers such as the CSV export.
		try {
			// serviceInfo and getUser() come from ApiBase for the current request and give the
			// computation its storage access and user.
			return computeAssessmentResult(thresholdConfig, serviceInfo, uniformPath, historyAccessOption, getUser(),
					baseline);
		} catch (MetricThresholdConfigurationException e) {
			return handleMetricThresholdConfigurationException(thresholdConfig, e);
		}
	}

	/**
	 * Only the exact, case-sensitive name "Sidebar Default" falls back to a logged error and an
	 * empty list. Any other name, including null, becomes an InternalServerErrorException, that is
	 * an HTTP 500 with the original exception as its cause.
	 */
	private List<GroupAssessment> handleMetricThresholdConfigurationException(String thresholdConfig,
			MetricThresholdConfigurationException exception) {
		if ("Sidebar Default".equals(thresholdConfig)) {
			LOGGER.error("Sidebar assessment computation failed", exception);
			return Collections.emptyList();
		} else {
			throw new InternalServerErrorException(exception);
		}
	}

	/** Calculates assessments for the given uniform path */
	public static List<GroupAssessment> computeAssessmentResult(String thresholdConfigurationName,
			IStorageInfo storageInfo, String uniformPath, HistoryAccessOption historyAccessOption, User currentUser,
			Optional<UnresolvedCommitDescriptor> baseline)
			throws StorageException, MetricThresholdConfigurationException {

		// getTimestampOrNow yields the snapshot's timestamp in milliseconds, or the current time
		// when the option has none, and that value becomes the evaluation date.
		Date evaluationDate = new Date(historyAccessOption.getTimestampOrNow());

		// A new computation is built for each call, bound to the configuration name, evaluation
		// date, storage and user; the path and the history options are supplied only when
		// computeAssessment is called.
		MetricAssessmentComputation assessmentComputation = new MetricAssessmentComputation(thresholdConfigurationName,
				evaluationDate, storageInfo, currentUser);

		if (baseline.isPresent()) {
			// The baseline is resolved against the project's storage system first. If resolution
			// fails, the helper returns null, and the call below then behaves exactly like the
			// no-baseline branch.
			HistoryAccessOption baselineOption = retrieveBaselineHistoryAccessOption(baseline.get(),
					storageInfo.getProjectStorageSystem());
			return assessmentComputation.computeAssessment(uniformPath, historyAccessOption, baselineOption);
		} else {
			// A null baseline option is how computeAssessment learns that no trend is wanted.
			return assessmentComputation.computeAssessment(uniformPath, historyAccessOption, null);
		}

	}

	/**
	 * Turns a baseline descriptor, which may be a bare timestamp or one prefixed with a branch
	 * name, into a concrete commit. It then returns a read option for that commit's branch and
	 * timestamp.
	 */
	private static HistoryAccessOption retrieveBaselineHistoryAccessOption(
			UnresolvedCommitDescriptor unresolvedBaseline, ProjectStorageSystem storageSystem) {
		try {
			// The commit descriptor index is passed as a supplier rather than opened here, which
			// leaves it to the resolver to decide when to open it.
			CommitDescriptor baseline = UnresolvedCommitDescriptorUtils.resolve(unresolvedBaseline,
					() -> storageSystem.openProjectIndex(CommitDescriptorIndex.class, null));
			return HistoryAccessOption.readTimestamp(baseline.getBranchName(), baseline.getTimestamp());
		} catch (StorageException e) {
			// A StorageException here does not fail the request. It is logged together with the
			// raw baseline value, and null is returned, so the assessment is still produced, only
			// without trend data.
			LOGGER.error("Error parsing baseline: " + unresolvedBaseline, e);
			return null;
		}
	}

}
