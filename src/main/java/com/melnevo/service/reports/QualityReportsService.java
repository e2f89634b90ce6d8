/*
 * Serves the REST endpoints under api/quality-reports, which list, fetch, create, copy, update and
 * delete quality reports and edit their slides, with every report kept in the global
 * QualityReportsIndex. The ElementListServiceBase hooks are overridden here, so its
 * existence-checked lookup, create-and-permissions and delete-and-permissions flows read from and
 * write to that index and to the REPORTS basic permission scope. The slide endpoints load the
 * report, change it in memory and then pass the whole object to putQualityReport, which stores it
 * in one write. Creation either builds a fresh report with a generated id, adding a title slide
 * when it has no slides, or copies the slides of a template report.
 */
package com.melnevo.service.reports;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.QualityReport;
import com.melnevo.index.quality_report.QualityReportsIndex;
import com.melnevo.index.quality_report.ReportSlideBase;
import com.melnevo.index.quality_report.SlidesWithPositions;
import com.melnevo.index.quality_report.slides.TitleSlide;
import com.melnevo.service.permissions.PermissionFilterUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresBasicPermission;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.base.ElementListServiceBase;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Service for retrieving and manipulating quality reports. */
@Path("api/quality-reports")
public class QualityReportsService extends ElementListServiceBase<QualityReport> {

	/** Get all quality reports the current user is allowed to view. */
	@SuppressWarnings("SSBasedInspection")
	@GET
	@RequiresNoPermission(description = "No permissions needed, as the service will only return reports visible to current user.")
	@Operation(summary = "Get quality reports", description = "Returns all reports stored.", tags = "Reporting")
	public List<UserResolvedQualityReport> getAllQualityReportsDetailed() throws StorageException {
		// Filtering happens against the whole index, so reports the caller may not view never
		// reach the alias resolution below.
		List<QualityReport> visibleReports = PermissionFilterUtils
				.getVisibleQualityReports(getPermissions(), openReportIndex());

		// One lookup is created per request and shared by every report in the list, so author
		// resolution does not rebuild it per report.
		UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());
		// Each wrapper is built from the report's meta info and profile only; slides are
		// summarised as counts, and the author is replaced by the resolved, sanitized user.
		return CollectionUtils.map(visibleReports, report -> new UserResolvedQualityReport(report,
				userAliasLookup.resolveUserAndSanitize(report.getMetaInfo().getAuthor())));
	}

	/** Gets a quality report by Id. */
	@GET
	@Path("{id}")
	@RequiresBasicPermission(scope = EBasicPermissionScope.REPORTS, entityPathParameter = "id", permissions = EBasicPermission.VIEW)
	@Operation(summary = "Get report", description = "Returns the report.", tags = "Reporting")
	public QualityReport getReport(
			@Parameter(description = "The report id") @PathParam("id") String reportID
	) throws StorageException {
		return getElementWithExistsCheck(reportID);
	}

	/** Deletes the given report. */
	@DELETE
	@Path("{id}")
	@RequiresBasicPermission(scope = EBasicPermissionScope.REPORTS, entityPathParameter = "id", permissions = EBasicPermission.DELETE)
	@Operation(summary = "Delete report", description = "Deletes the report with the given id.", tags = "Reporting")
	public void deleteQualityReport(
			@Parameter(description = "The report id") @PathParam("id") String reportID
	) throws StorageException {
		// The existence-checked lookup runs first, so an unknown id fails before the index entry
		// or any role assignments are touched.
		deleteElementAndPermissions(getElementWithExistsCheck(reportID));
	}

	/**
	 * Creates the given QualityReport, either from scratch or by copying the slides of a template report, which
	 * may also be overwritten.
	 */
	@POST
	@RequiresGlobalPermission(EGlobalPermission.CREATE_QUALITY_REPORTS)
	@Operation(summary = "Create quality report",
			description = "Creates a new quality report either from scratch or by copying/overwriting an existing report.",
			tags = "Reporting")
	public String createQualityReport(@RequestBody(required = true) QualityReport newReport,
			@Parameter(description = "The id of the report to be copied/overwritten") @QueryParam("from-template") String templateReportId,
			@Parameter(description = "Whether to overwrite the existing report") @QueryParam("overwrite") boolean overwriteExistingReport
	) throws StorageException {
		// When a template id is given, the request body only supplies the meta info and profile
		// for the copy, and the overwrite flag is read only on this path.
		if (templateReportId != null) {
			return copyQualityReport(templateReportId, overwriteExistingReport, newReport);
		}
		// The id is read after creation because createElement overwrites it with one generated by
		// the index.
		createElementAndPermissions(newReport);
		return newReport.getMetaInfo().getId();
	}

	/** Updates the report with the given id by storing the given QualityReport. */
	@PUT
	@Path("{id}")
	@RequiresBasicPermission(scope = EBasicPermissionScope.REPORTS, entityPathParameter = "id", permissions = EBasicPermission.EDIT)
	@Operation(summary = "Put quality report", description = "Updates/Renames an existing quality report.", tags = "Reporting")
	public void putQualityReport(
			@Parameter(description = "The id of the report that gets an update.") @PathParam("id") String oldReportID,
			@RequestBody(required = true) QualityReport newReport
	) throws StorageException {
		// The fetched report only proves that the id exists; updateElement ignores it.
		QualityReport oldReport = getElementWithExistsCheck(oldReportID);
		// The path id replaces whatever id the body carries, so an update can rename a report but
		// never move it to another id.
		newReport.getMetaInfo().setId(oldReportID);
		updateElement(oldReport, newReport);
	}

	/** Replaces the slides of the report that have the ids of the given {@code slides} with their new content. */
	@PUT
	@Path("{id}/update-slides")
	@RequiresBasicPermission(scope = EBasicPermissionScope.REPORTS, entityPathParameter = "id", permissions = EBasicPermission.EDIT)
	@Operation(summary = "Update report slide", description = "Updates an existing slide in a quality report.", tags = "Reporting")
	public void updateQualityReportSlides(
			@Parameter(description = "The ID of the report that is updated.") @PathParam("id") String reportId,
			@RequestBody(required = true, description = "The slides to update, identified by their slide id.") List<ReportSlideBase> slides
	) throws StorageException {
		// Nothing is stored until the following call, so a missing slide id aborts the request
		// with none of the slide changes persisted.
		QualityReport report = updateSlideForReport(reportId, slides);
		putQualityReport(reportId, report);
	}

	/** Adds the given slides to the report at their given positions. */
	@POST
	@Path("{id}/add-slides")
	@RequiresBasicPermission(scope = EBasicPermissionScope.REPORTS, entityPathParameter = "id", permissions = EBasicPermission.EDIT)
	@Operation(summary = "Add report slide", description = "Adds slide(s) to an existing quality report.", tags = "Reporting")
	public void addQualityReportSlide(
			@Parameter(description = "The ID of the report that is added.") @PathParam("id") String reportId,
			@RequestBody(required = true, description = "The slides to add") SlidesWithPositions slidesWithPositions
	) throws StorageException {
		// Changes are applied to the fetched report object and persisted only by the store below.
		QualityReport report = addSlidesForReport(reportId, slidesWithPositions);
		putQualityReport(reportId, report);
	}

	/** Removes the given slides from the given report. */
	@POST
	@Path("{id}/remove-slides")
	@RequiresBasicPermission(scope = EBasicPermissionScope.REPORTS, entityPathParameter = "id", permissions = EBasicPermission.EDIT)
	@Operation(summary = "Delete report slides", description = "Deletes the given slides from an existing report.",
			tags = "Reporting")
	public void removeQualityReportSlides(
			@Parameter(description = "The id of the report that is edited.") @PathParam("id") String reportId,
			@RequestBody(required = true, description = "The ids of the slides to delete.") List<String> slideIdsToDelete
	) throws StorageException {
		getPermissions().checkBasicPermission(EBasicPermissionScope.REPORTS, reportId, EBasicPermission.EDIT);
		QualityReport report = getElementWithExistsCheck(reportId);

		// Ids are removed one at a time in list order.
		slideIdsToDelete.forEach(report::removeSlide);

		// Stores the whole modified report; the call re-checks that the id still exists before
		// writing.
		putQualityReport(reportId, report);
	}

	private @NonNull QualityReport updateSlideForReport(String reportId, List<ReportSlideBase> slides)
			throws StorageException {
		getPermissions().checkBasicPermission(EBasicPermissionScope.REPORTS, reportId, EBasicPermission.EDIT);
		QualityReport report = getElementWithExistsCheck(reportId);

		// Slides are replaced in request order, and a later slide with the same id overwrites an
		// earlier one.
		for (ReportSlideBase<?, ?> slide : slides) {
			// A slide without an id is skipped without error instead of being rejected.
			if (slide.getId() == null) {
				// Slide has not been added to the report yet
				continue;
			}

			int slideIndex = report.getSlideIndex(slide.getId());
			// -1 means no slide in the report has this id, which is answered with a 400 response.
			if (slideIndex == -1) {
				throw new BadRequestException("Report slide with ID '" + slide.getId() + "' could not be found");
			}
			report.setReportSlide(slide.getId(), slide);
		}

		return report;
	}

	private @NonNull QualityReport addSlidesForReport(String reportId, SlidesWithPositions slidesWithPositions)
			throws StorageException {
		getPermissions().checkBasicPermission(EBasicPermissionScope.REPORTS, reportId, EBasicPermission.EDIT);

		QualityReport report = getElementWithExistsCheck(reportId);

		for (Pair<ReportSlideBase, Integer> slideAndIndex : slidesWithPositions) {
			ReportSlideBase slide = slideAndIndex.getFirst();
			// Unlike updateSlideForReport, this only skips slides without an id; slides with an id
			// are inserted at the paired position without checking for an existing id.
			if (slide.getId() == null) {
				// Slide has not been added to the report yet
				continue;
			}

			report.insertSlide(slide, slideAndIndex.getSecond());
		}

		return report;
	}

	/**
	 * The global index is reopened on every call; nothing is cached between operations.
	 */
	private QualityReportsIndex openReportIndex() throws StorageException {
		return openGlobalIndex(QualityReportsIndex.class);
	}

	@Override
	protected void deleteElement(QualityReport elementToDelete) throws StorageException {
		// Removes only the index entry; role assignments are removed separately in
		// deletePermissions.
		openReportIndex().removeReport(elementToDelete);
	}

	@Override
	protected void deletePermissions(QualityReport reportToDelete) throws StorageException {
		// Clears every REPORTS role assignment bound to this report id, so no permission entries
		// outlive the report.
		getPermissions().createPermissionModifier().removeBasicRoleInstanceAssignments(EBasicPermissionScope.REPORTS,
				reportToDelete.getMetaInfo().getId());
	}

	@Override
	protected QualityReport getElement(String reportId) throws StorageException {
		return openReportIndex().getQualityReport(reportId);
	}

	@Override
	protected void updateElement(QualityReport oldElement, QualityReport newElement) throws StorageException {
		// Storing is keyed by the new report's own id, which putQualityReport has already set to
		// the path id.
		QualityReportsIndex reportsIndex = openReportIndex();
		reportsIndex.storeReport(newElement);
	}

	@Override
	protected void createElement(QualityReport newReport) throws StorageException {
		// Validation runs before any default slide or id is added, so an invalid report leaves the
		// index untouched.
		new ReportValidator(newReport).validateReportOrThrow(getIndexLayer());

		// A report created without slides gets a title slide named after the report and the name
		// of its resolved default project, under the fixed id "id-0".
		if (newReport.getSlides().isEmpty()) {
			String resolvedProjectName = getIndexLayer()
					.resolveProject(newReport.getReportProfile().getDefaultProjectSetting().getProjectId()).getName();
			@SuppressWarnings("unchecked")
			TitleSlide titleSlide = new TitleSlide(newReport.getMetaInfo().getName(), newReport.getReportProfile(),
					resolvedProjectName);
			titleSlide.setId("id-0");
			newReport.addSlide(titleSlide);
		}

		QualityReportsIndex reportsIndex = openReportIndex();
		// The generated id is set before storing, and createPermissions later reads it to assign
		// ownership.
		String id = reportsIndex.generateIdForNewReport();
		newReport.getMetaInfo().setId(id);
		reportsIndex.storeReport(newReport);
	}

	@Override
	protected void createPermissions(QualityReport newReport) throws StorageException {
		// Makes the current user owner of the report id set by createElement or copyQualityReport,
		// so this must run after the id is assigned.
		getPermissions().createPermissionModifier().makeCurrentUserOwner(EBasicPermissionScope.REPORTS,
				newReport.getMetaInfo().getId());
	}

	@Override
	protected List<String> listElementNames() throws StorageException {
		// Element names are taken from the first list of the pair returned by the index.
		return openReportIndex().getQualityReports().extractFirstList();
	}

	private String copyQualityReport(
			String templateReportId,
			boolean overwriteExistingReport,
			QualityReport tempReport
	) throws StorageException {
		// EDIT on the template is required even when a new report is made rather than the template
		// overwritten.
		getPermissions().checkBasicPermission(EBasicPermissionScope.REPORTS, templateReportId, EBasicPermission.EDIT);

		PublicProjectId defaultProjectIdOfNewReport = tempReport.getReportProfile().getDefaultProjectSetting()
				.getProjectId();
		// The caller must also be able to view the new report's default project, otherwise the
		// request ends with 403.
		if (!getPermissions().userHasProjectPermission(defaultProjectIdOfNewReport, EProjectPermission.VIEW)) {
			throw new ForbiddenException("User may not view default project of new report: " +
					defaultProjectIdOfNewReport);
		}
		QualityReportsIndex reportsIndex = openReportIndex();
		QualityReport existingReport = reportsIndex.getQualityReport(templateReportId);
		// A template id with no stored report ends the request with 404.
		ensureReportExistsAndIsAccessible(templateReportId, existingReport);

		// With overwrite set, the copy keeps the template's id, so storing it replaces the
		// template; otherwise the index generates a fresh id.
		String idForNewReport = templateReportId;
		if (!overwriteExistingReport) {
			idForNewReport = reportsIndex.generateIdForNewReport();
		}

		tempReport.getMetaInfo().setId(idForNewReport);

		QualityReport newReport = createQualityReportCopy(tempReport, existingReport);
		// Validation runs on the finished copy, after the slides have been adapted to the new
		// profile.
		new ReportValidator(newReport).validateReportOrThrow(serviceInfo.getIndexLayer());
		reportsIndex.storeReport(newReport);

		// Ownership is assigned on both paths, so overwriting also makes the caller owner of the
		// existing id.
		createPermissions(newReport);

		return newReport.getMetaInfo().getId();
	}

	/**
	 * Builds the copy from the request's meta info and profile and takes every slide of the
	 * template in order. Each slide has its render data reset and is marked as a draft. When the
	 * two default project settings differ, the slide's default project and branch path is
	 * rewritten from the template's setting to the new one. The slide objects are changed in place
	 * rather than cloned.
	 */
	private static QualityReport createQualityReportCopy(QualityReport tempReport, QualityReport existingReport) {
		QualityReport newReport = new QualityReport(tempReport.getMetaInfo(), tempReport.getReportProfile());
		existingReport.getSlides().forEach(slide -> {
			slide.resetRenderData();
			slide.setIsDraft(true);

			if (!existingReport.getReportProfile().getDefaultProjectSetting()
					.equals(tempReport.getReportProfile().getDefaultProjectSetting())) {
				slide.overwriteDefaultProjectBranchPath(
						existingReport.getReportProfile().getDefaultProjectSetting(),
						tempReport.getReportProfile().getDefaultProjectSetting());
			}
			newReport.addSlide(slide);
		});
		return newReport;
	}

	private static void ensureReportExistsAndIsAccessible(
			String templateReportId,
			QualityReport existingReport
	) {
		// Only a null report is rejected here, with 404.
		if (existingReport == null) {
			throw new NotFoundException("Existing report with id " + templateReportId + " was not found");
		}
	}

	/**
	 * JSON shape of each entry returned by the list endpoint, also exported for the TypeScript
	 * client. It adds the resolved author, the total slide count and the draft slide count to the
	 * report's meta info and profile.
	 */
	@ExportToTypeScript
	private static class UserResolvedQualityReport extends QualityReport {

		private static final long serialVersionUID = 1L;

		@JsonProperty("user")
		private final User user;

		@JsonProperty("slideCount")
		private final int slideCount;

		@JsonProperty("draftSlideCount")
		private final int draftSlideCount;

		private UserResolvedQualityReport(QualityReport report, User user) {
			super(report.getMetaInfo(), report.getReportProfile());
			this.user = user;
			this.slideCount = report.getSlides().size();
			// Counts slides whose parameters mark them as drafts; for example, five slides with
			// two drafts give slideCount 5 and draftSlideCount 2. toIntExact throws if the count
			// does not fit in an int.
			this.draftSlideCount = Math.toIntExact(
					report.getSlides().stream().filter(slide -> slide.getSlideParameters().slideIsDraft()).count()
			);
		}
	}
}
