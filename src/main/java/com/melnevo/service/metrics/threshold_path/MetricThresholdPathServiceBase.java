package com.melnevo.service.metrics.threshold_path;

import com.melnevo.index.metrics.threshold.EvaluatedMetricThresholdPath;

import jakarta.ws.rs.InternalServerErrorException;

import java.util.Date;

import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.index.configuration.instance.MetricThresholdIdentifier;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;

/**
 * Common functionality for {@link MetricThresholdPathForMetricService} and {@link MetricThresholdPathForThresholdService}.
 */
public abstract class MetricThresholdPathServiceBase extends ApiBase {

	/** Parameter for threshold configuration name. */
	public static final String THRESHOLD_CONFIGURATION_NAME_PARAMETER = "configuration";

	/** Parameter for timespan start date. */
	public static final String TIMESPAN_START_DATE_PARAMETER = "start";

	/** Parameter for timespan end date. */
	public static final String TIMESPAN_END_DATE_PARAMETER = "end";

	/** Returns an {@link EvaluatedMetricThresholdPath} for a given threshold */
	protected EvaluatedMetricThresholdPath computeThresholdPath(String thresholdConfigurationName,
			MetricThresholdIdentifier thresholdIdentifier, Date timeSpanStartDate, Date timeSpanEndDate,
			Date timeTravelDate)
			throws StorageException {
		// A MetricThresholdConfigurationException is turned into an HTTP 500 response, so
		// subclasses only need to declare StorageException.
		try {
			return EvaluatedMetricThresholdPath.createWithinRange(thresholdConfigurationName,
					thresholdIdentifier.getGroupName(), thresholdIdentifier.getThresholdDisplayName(), timeTravelDate,
					timeSpanStartDate, timeSpanEndDate, serviceInfo);
		} catch (MetricThresholdConfigurationException e) {
			// The configuration name and threshold identifier go into the message to show which
			// threshold failed.
			throw new InternalServerErrorException(
					"Threshold path computation failed for configuration " + thresholdConfigurationName + " with threshold " + thresholdIdentifier.toString(), e);
		}
	}

	/**
	 * Evaluates the start date of a given timespan with the following logic:
	 * <ul>
	 * <li>If specified start timestamp is larger than 0, use that as start date.</li>
	 * <li>Otherwise, use the first log index entry (aka the oldest
	 * timestamp).</li>
	 * </ul>
	 */
	protected static Date getStartDateOfTimespan(long specifiedStartTimestamp, IStorageInfo serviceInfo)
			throws StorageException {
		// The check is strictly greater than 0, so both the default -1 and an explicit 0 fall back
		// to the oldest log entry.
		if (specifiedStartTimestamp > 0) {
			return new Date(specifiedStartTimestamp);
		}

		// This opens a project index, so the fallback depends on the repository log of the
		// requested project.
		long firstLogEntryTimestamp = serviceInfo.getProjectStorageSystem()
				.openProjectIndex(RepositoryLogIndex.class, null).getOldestTimestamp();

		return new Date(firstLogEntryTimestamp);
	}

	/**
	 * Evaluates the end date of a given timespan with the following logic:
	 * <ul>
	 * <li>If specified end timestamp is less than 0, take the time travel date.</li>
	 * <li>Otherwise, take the specified end timestamp.</li>
	 * </ul>
	 */
	protected static Date getEndDateOfTimespan(long specifiedEndTimestamp, Date timeTravelDate) {
		// The check is strictly less than 0. Unlike the start date, an explicit 0 is taken
		// literally as the epoch rather than replaced.
		if (specifiedEndTimestamp < 0) {
			return timeTravelDate;
		}

		return new Date(specifiedEndTimestamp);
	}

	/** Returns the desired timetravel date */
	protected Date getTimeTravelDate(HistoryAccessOption historyAccessOption) {
		// Without a timestamp in the option the current time is used, so repeated calls without
		// "t" yield different dates.
		return new Date(historyAccessOption.getTimestampOrNow());
	}

}
