package com.melnevo.service.metrics.threshold_path;

import com.melnevo.index.metrics.threshold.EvaluatedMetricThresholdPath;
import com.melnevo.index.metrics.threshold.MetricThresholdSelectionUtils;
import com.melnevo.index.thresholds.ProjectThresholdConfigurationUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.Date;
import java.util.Optional;

import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.index.configuration.instance.MetricThresholdIdentifier;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.cache.Cache;
import org.solmerio.engine.service.api.cache.RequestContributor;
import org.solmerio.engine.service.api.cache.etag.contributor.AnalysisStateContributor;
import org.solmerio.engine.service.api.doc.EServiceType;
import org.solmerio.engine.service.api.doc.ServiceType;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/**
 * Endpoint that allows fetching of the overlayed thresholds in a certain time
 * interval for the metric that the threshold is based on. The thresholds itself
 * are represented by their corresponding paths.
 * 
 * This endpoint takes an optional time interval for which the thresholds should
 * be evaluated.
 */
@Path("api/projects/{project}/metric-threshold-path-for-metric")
@ServiceType(EServiceType.WEB_UI)
public class MetricThresholdPathForMetricService extends MetricThresholdPathServiceBase {

	/** Parameter for metric name. */
	public static final String METRIC_NAME_PARAMETER = "metricName";

	/** Parameter for path in repository */
	public static final String PATH_PARAMETER = "path";

	/**
	 * Returns the evaluated threshold path of the threshold that best matches the
	 * given metric and path, or <code>null</code> if there is none.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Provides threshold path for a metric.", description = "Provides the time course for a given metric threshold configuration and metric.")
	@Cache(maxAge = 1, eTagContributors = {AnalysisStateContributor.class, RequestContributor.class,
			MetricThresholdConfigurationIndexLastChangeContributor.class})
	public EvaluatedMetricThresholdPath getMetricThresholdPathForMetric(
			@Parameter(description = "Threshold configuration name.", required = true) @QueryParam(THRESHOLD_CONFIGURATION_NAME_PARAMETER) String thresholdConfigurationName,
			@Parameter(description = "Metric name.", required = true) @QueryParam(METRIC_NAME_PARAMETER) String metricName,
			@Parameter(description = "Path parameter.", required = true, allowEmptyValue = true) @QueryParam(PATH_PARAMETER) String path,
			@Parameter(description = "Start of threshold.") @DefaultValue("-1") @QueryParam(TIMESPAN_START_DATE_PARAMETER) long startDate,
			@Parameter(description = "End of threshold.") @DefaultValue("-1") @QueryParam(TIMESPAN_END_DATE_PARAMETER) long endDate,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException, MetricThresholdConfigurationException {
		
		// Resolved first because the threshold configuration below is also loaded at this history
		// point, not only the time travel date.
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		MetricThresholdConfiguration thresholdConfiguration = ProjectThresholdConfigurationUtils.loadThresholdConfiguration(thresholdConfigurationName,
				true, serviceInfo, historyAccessOption, true);
		// Empty when no threshold in the loaded configuration matches the metric and path; the
		// path may be an empty string.
		Optional<MetricThresholdIdentifier> thresholdIdentifier = MetricThresholdSelectionUtils.findBestMatchingThresholdInConfiguration(
				thresholdConfiguration, metricName, path);

		// Derived from the same history option, so it is the commit timestamp or the current time
		// when no commit is given.
		Date timeTravelDate = getTimeTravelDate(historyAccessOption);

		if (thresholdIdentifier.isEmpty()) {
			// No threshold matches the metric and path, so there is nothing to return.
			return null;
		}

		// With the default end of -1 the timespan ends at the time travel date, so the clamp below
		// only has an effect for an explicit end.
		Date endDateOfTimespan = getEndDateOfTimespan(endDate, timeTravelDate);
		// The time travel date must not lie after the end of the timespan.
		if (timeTravelDate.after(endDateOfTimespan)) {
			// The time travel date is moved back to the end of the timespan. For example, a time
			// travel timestamp of 5000 and an end of 3000 evaluate the path at 3000.
			timeTravelDate = endDateOfTimespan;
		}

		// A start of 0 or less, including the default -1, falls back to the oldest repository log
		// timestamp.
		return computeThresholdPath(thresholdConfigurationName, thresholdIdentifier.get(),
				getStartDateOfTimespan(startDate, serviceInfo), endDateOfTimespan, timeTravelDate);
	}

}
