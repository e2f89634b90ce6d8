package com.melnevo.service.reviews;

import static org.solmerio.lib.commons.assessment.ETrafficLightColor.RED;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.option.ProjectOptionIndex;
import com.melnevo.index.reviews.CodeReviewBaselineOption;
import com.melnevo.index.reviews.ElementReviewChangeRetriever;
import com.melnevo.index.reviews.ElementReviewCommit;
import com.melnevo.index.reviews.ElementReviewCommit.EReviewStatus;
import com.melnevo.index.reviews.ElementReviewStatus;
import com.melnevo.index.reviews.ElementReviewStatusIndex;
import com.melnevo.index.reviews.ElementReviewUploadIndex;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.resource.retrieval_strategy.IMetricRetrievalStrategy;
import org.solmerio.engine.service.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Allows to upload review status for elements and retrieve the rating for a file. See {@link AssessedReviewStatus} for
 * details on the provided rating data.
 */
@Path("api/projects/{project}/{uniformPath}/review-status")
public class ElementReviewStatusService extends ApiBase {

	/**
	 * Retrieves the current review status for a {@link UniformPath}. Returns null if the review feature is not enabled
	 * or the path is not a code path.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get review status", description = "Allows to retrieve the review status for a file.", tags = {
			"Source Code" }, responses = @ApiResponse(responseCode = "204", description = "The review feature is not enabled."))
	public AssessedReviewStatus getReviewStatus(
			@Parameter(description = "The uniform path of the file for which the review status should be retrieved") @PathParam("uniformPath") UniformPath uniformPath,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {
		if (!serviceInfo.getProjectStorageSystem()
				.hasIndex("element-review-uploads")
				|| !uniformPath.isCodePath()) {
			return null;
		}

		return determineRating(uniformPath, commit);
	}

	/**
	 * Determines the rating for a file. This is either the status of the review, or the review rating if no review
	 * after the baseline was registered. Non-rework reviews with a red review rating are reported as unreviewed changes.
	 */
	private AssessedReviewStatus determineRating(
			UniformPath uniformPath, UnresolvedCommitDescriptor commit) throws StorageException {
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		ElementReviewStatusIndex reviewStatusIndex = openProjectIndex(ElementReviewStatusIndex.class,
				historyAccessOption);
		ProjectOptionIndex projectOptionIndex = openProjectIndex(ProjectOptionIndex.class, null);
		long baseline = CodeReviewBaselineOption.getBaselineOption(projectOptionIndex);

		ElementReviewStatus reviewStatus = reviewStatusIndex.getValue(uniformPath);
		// Ignore review status from commits before the baseline
		if (reviewStatus != null && reviewStatus.getTimestamp() <= baseline) {
			reviewStatus = null;
		}
		Assessment reviewRating = getReviewRating(uniformPath, historyAccessOption);

		if (reviewStatus == null) {
			return new AssessedReviewStatus(EReviewStatus.NONE, reviewRating.getDominantColor());
		} else if (reviewStatus.getStatus() != EReviewStatus.REWORK && reviewRating
				.getDominantColor() == RED) {
			return new AssessedReviewStatus(EReviewStatus.UNREVIEWED_CHANGES, RED);
		}

		return new AssessedReviewStatus(reviewStatus, reviewRating.getDominantColor());
	}

	/** Returns the review rating assessment for the given path. */
	private Assessment getReviewRating(UniformPath uniformPath,
			HistoryAccessOption historyAccessOption) throws StorageException {
		IMetricRetrievalStrategy metricRetrievalStrategy = MetricRetrievalStrategyFactory.getStrategy(
				uniformPath, getProjectStorageSystem(), getGlobalStorageSystem(),
				getUser());
		MetricDirectoryEntry metricDirectoryEntry = metricRetrievalStrategy
				.getMetricDirectoryEntry(uniformPath, historyAccessOption);
		if (metricDirectoryEntry == null) {
			return new Assessment(ETrafficLightColor.UNKNOWN);
		}

		MetricDirectorySchema schema = metricRetrievalStrategy
				.getMetricDirectorySchema(historyAccessOption.cloneToUnbranchedAccessOption());
		int position = schema.getValuePosition("Review Rating");
		// the schema holds the rating only where an analysis of the project computes it
		if (position == MetricDirectorySchema.NOT_AVAILABLE_VALUE_POSITION) {
			return new Assessment(ETrafficLightColor.UNKNOWN);
		}
		return (Assessment) metricDirectoryEntry.getValue(position);
	}

	/**
	 * Uploads the review status for a file.
	 */
	@POST
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Set review status", description = "Allows to retrieve the review status for a file.", tags = {
			"Source Code" })
	public void setReviewStatus(
			@Parameter(description = "The uniform path of the file for which the review status should be changed") @PathParam("uniformPath") UniformPath uniformPath,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@RequestBody(required = true) ReviewUploadInfo uploadInfo) throws StorageException {
		User user = getUser();
		String branch = null;
		if (commit != null) {
			branch = commit.getBranchName().orElse(null);
		}
		if (branch == null) {
			branch = getDefaultBranchName();
		}
		long currentTime = System.currentTimeMillis();
		CommitDescriptor uploadCommit = new CommitDescriptor(branch, currentTime);
		ElementReviewUploadIndex uploadIndex = openProjectIndex(ElementReviewUploadIndex.class,
				HistoryAccessOption.readHeadWriteTimestamp(uploadCommit.getBranchName(),
						uploadCommit.getTimestamp()));
		uploadIndex.setCommitInfo(new ElementReviewCommit(uploadCommit,
				user.getUsername(), uniformPath.toString(), uploadInfo.getReviewStatus()));

		scheduleChangeRetriever();
	}

	/**
	 * Schedules the ElementReviewChangeRetriever to process the uploaded review status.
	 */
	private void scheduleChangeRetriever() throws StorageException {
		SchedulerCommunicator.scheduleExternallyStartedTrigger(serviceInfo.getIndexLayer(), serviceInfo.getInternalId(),
				ElementReviewChangeRetriever.class.getSimpleName());

	}

	/** Describes the upload info which is passed when a review status is uploaded. */
	@ExportToTypeScript
	public static class ReviewUploadInfo {

		private static final String REVIEW_STATUS_PROPERTY = "reviewStatus";

		@JsonProperty(REVIEW_STATUS_PROPERTY)
		private final EReviewStatus reviewStatus;

		/** The JSON constructor. */
		@JsonCreator
		public ReviewUploadInfo(@JsonProperty(REVIEW_STATUS_PROPERTY) EReviewStatus reviewStatus) {
			this.reviewStatus = reviewStatus;

		}

		/** Returns the reviewStatus. */
		private EReviewStatus getReviewStatus() {
			return reviewStatus;
		}

		@Override
		public String toString() {
			return reviewStatus.name();
		}
	}

	/** View model for the review status of a file together with its rating color. */
	@ExportToTypeScript
	public static class AssessedReviewStatus extends ElementReviewStatus {

		private static final long serialVersionUID = 1L;

		/**
		 * The traffic light color of the rating.
		 */
		@JsonProperty("color")
		private final ETrafficLightColor color;

		/** Creates a AssessedReviewStatus with a given color and a ElementReviewStatus. */
		private AssessedReviewStatus(ElementReviewStatus status, ETrafficLightColor color) {
			super(status.getStatus(), status.getLastChangeUser(), status.getTimestamp());
			this.color = color;
		}

		/** Creates a AssessedReviewStatus with an undefined status. */
		private AssessedReviewStatus(EReviewStatus status, ETrafficLightColor color) {
			super(status, null, -1);
			this.color = color;
		}

	}
}
