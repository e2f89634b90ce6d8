/*
 * Serves a GET endpoint that builds the evaluated path of one threshold, named directly by its
 * group and display name within a configuration. The optional t parameter is resolved to a time
 * travel date, and the base-class helpers turn the start and end query values into timespan
 * bounds. computeThresholdPath then evaluates the path and turns a configuration error into an
 * InternalServerErrorException. Unlike the metric-based endpoint, it does no best-match lookup and
 * never returns null itself. Responses are cached for one second, with ETags built from the
 * analysis state, the request and the threshold configuration index.
 */
package com.melnevo.service.metrics.threshold_path;

import com.melnevo.index.metrics.threshold.EvaluatedMetricThresholdPath;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.Date;

import org.solmerio.engine.index.configuration.instance.MetricThresholdIdentifier;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.cache.Cache;
import org.solmerio.engine.service.api.cache.RequestContributor;
import org.solmerio.engine.service.api.cache.etag.contributor.AnalysisStateContributor;
import org.solmerio.engine.service.api.doc.EServiceType;
import org.solmerio.engine.service.api.doc.ServiceType;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/**
 * Endpoint that allows fetching of the overlayed thresholds in a certain time interval. The thresholds itself are represented by their corresponding
 * paths.
 * 
 * This endpoint takes an optional time interval for which the thresholds should be evaluated.
 */
@Path("api/projects/{project}/metric-threshold-path-for-threshold")
@ServiceType(EServiceType.WEB_UI)
public class MetricThresholdPathForThresholdService extends MetricThresholdPathServiceBase {

	/** Parameter for group name. */
	public static final String THRESHOLD_GROUP_NAME_PARAMETER = "thresholdGroupName";

	/** Parameter for display name. */
	public static final String THRESHOLD_DISPLAY_NAME_PARAMETER = "thresholdDisplayName";

	/** Returns the evaluated threshold path of the given threshold within the given time interval. */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Provides threshold path for a configuration.", description = "Provides the time course for a given metric threshold configuration and metric.")
	@Cache(maxAge = 1, eTagContributors = {AnalysisStateContributor.class, RequestContributor.class,
			MetricThresholdConfigurationIndexLastChangeContributor.class})
	public EvaluatedMetricThresholdPath getThresholdPath(
			@Parameter(description = "Threshold group name.", required = true) @QueryParam(THRESHOLD_GROUP_NAME_PARAMETER) String thresholdGroupName,
			@Parameter(description = "Threshold display name.", required = true) @QueryParam(THRESHOLD_DISPLAY_NAME_PARAMETER) String thresholdDisplayName,
			@Parameter(description = "Threshold configuration name.", required = true) @QueryParam(THRESHOLD_CONFIGURATION_NAME_PARAMETER) String thresholdConfigurationName,
			@Parameter(description = "Start of threshold.") @DefaultValue("-1") @QueryParam(TIMESPAN_START_DATE_PARAMETER) long startDate,
			@Parameter(description = "End of threshold.") @DefaultValue("-1") @QueryParam(TIMESPAN_END_DATE_PARAMETER) long endDate,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {

		// The time travel date is computed first because the default end of the timespan is taken
		// from it.
		Date timeTravelDate = getTimeTravelDate(determineHistoryOption(commit));

		// With the defaults start=-1 and end=-1, the start falls back to the oldest
		// RepositoryLogIndex timestamp because -1 is not greater than 0, and the end becomes the
		// time travel date because -1 is less than 0. With start=0 the start also falls back to
		// the oldest log entry, but end=0 yields Date(0). An explicit end earlier than the time
		// travel date is passed through unchanged, because this endpoint does not clamp the time
		// travel date.
		return computeThresholdPath(thresholdConfigurationName,
				new MetricThresholdIdentifier(thresholdGroupName, thresholdDisplayName),
				getStartDateOfTimespan(startDate, serviceInfo), getEndDateOfTimespan(endDate, timeTravelDate),
				timeTravelDate);
	}

}
