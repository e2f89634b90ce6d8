/*
 * REST endpoints under api/dashboards for reading, listing, checking, creating, updating,
 * deleting, importing, exporting and favoriting dashboards. They are built on the
 * ElementListServiceBase hooks. Public endpoints look dashboards up in DashboardIndex and delegate
 * writes to the overridden createElement, updateElement and deleteElement hooks. These hooks check
 * access through DashboardServiceUtils and keep DashboardIndex and ProjectDashboardsMappingIndex
 * in step through DashboardUtils. The per-user favorites in UserDashboardFavoritesIndex are read
 * when building responses and adjusted on rename and delete. Qualified names take the form
 * owner/name and are validated only by the presence of a slash. Import and export are delegated to
 * DashboardImportExportUtils.
 */
package com.melnevo.service.dashboard;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.index.dashboard.DashboardDescriptor;
import com.melnevo.index.dashboard.DashboardIndex;
import com.melnevo.index.dashboard.DashboardUtils;
import com.melnevo.index.dashboard.EDashboardAccessRight;
import com.melnevo.index.dashboard.ProjectDashboardsMappingIndex;
import com.melnevo.index.dashboard.UserResolvedDashboardDescriptor;
import com.melnevo.index.user.UserDashboardFavoritesIndex;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.base.ElementListServiceBase;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.string.StringUtils;
import org.glassfish.jersey.media.multipart.FormDataParam;

/**
 * Service for accessing dashboards.
 */
@Path("api/dashboards")
public class DashboardService extends ElementListServiceBase<DashboardDescriptor> {

	/** Form field containing the dashboard descriptors */
	public static final String PARAM_DASHBOARD_DESCRIPTOR = "dashboardDescriptor";

	/**
	 * Used only when an access-rights check fails while filtering the dashboard list.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Also called by editDashboard, so an update first passes this endpoint's name check,
	 * existence check and read-access check before updateElement checks write access.
	 */
	@Override
	@GET
	@Path("{dashboardName}")
	@RequiresNoPermission(description = "The endpoint checks whether the current user has been granted view rights for the dashboard, or is member of the group "
			+ "that has been granted view rights, or may view any of the projects this dashboard refers to. Additionally, a global permission to see "
			+ "all dashboards (incl. admin) is checked.")
	@Operation(summary = "Get dashboard", description = "Retrieves the dashboard descriptor identified by given name.", tags = "Dashboards", responses = {
			@ApiResponse(responseCode = "400", description = "No qualified name separator in dashboard name provided"),
			@ApiResponse(responseCode = "404", description = "No dashboard with given name found.") })
	public UserResolvedDashboardDescriptor getElement(
			@Parameter(description = "Name of the dashboard to retrieve in the format <owner>/<name>.") @PathParam("dashboardName") String dashboardDescriptorName)
			throws StorageException {
		// The slash check runs before the lookup, so a malformed name gives 400 rather than 404.
		checkDashboardName(dashboardDescriptorName);
		DashboardIndex dashboardIndex = openGlobalIndex(DashboardIndex.class);
		DashboardDescriptor dashboard = dashboardIndex.getDashboard(dashboardDescriptorName);
		if (dashboard == null) {
			throw new NotFoundException("No dashboard with given name found.");
		}
		// The access check comes after the existence check, so a missing dashboard yields 404
		// regardless of the caller's rights.
		DashboardServiceUtils.checkDashboardAccess(dashboard, getPermissions(), getUser(), EDashboardAccessRight.READ);
		// Favorites are held as qualified names; the returned descriptor is flagged as favorite
		// when its qualified name is in the current user's set.
		Set<String> favorites = getUserDashboardFavorites();
		return new UserResolvedDashboardDescriptor(dashboard, favorites.contains(dashboard.getQualifiedName()),
				getPermissions(), getUser(), UserAliasLookup.createInstance(getGlobalStorageSystem()));
	}

	/**
	 * Gets the dashboard descriptors visible to the current user, optionally restricted to the dashboards of a
	 * project.
	 */
	@GET
	@Operation(summary = "Get all dashboard descriptors", description = "Retrieves all the dashboard descriptors available in the system", tags = "Dashboards")
	@RequiresNoPermission(description = "No permissions needed, as the service will only return the dashboard descriptors "
			+ "visible to current user.")
	public List<UserResolvedDashboardDescriptor> getAllDashboardDescriptors(
			@Parameter(description = "If the dashboards should be retrieved for specific project only") @QueryParam("project") PublicProjectId project)
			throws StorageException {
		// Both indexes are opened once and shared by the loading step below.
		DashboardIndex dashboardIndex = openGlobalIndex(DashboardIndex.class);
		ProjectDashboardsMappingIndex projectDashboardMappingIndex = openGlobalIndex(
				ProjectDashboardsMappingIndex.class);

		// Project filtering, removal of deleted entries, read-access filtering and sorting all
		// happen in loadUserFilteredDashboards; the result is then wrapped per user.
		List<DashboardDescriptor> dashboards = loadUserFilteredDashboards(project, dashboardIndex,
				projectDashboardMappingIndex);

		return UserResolvedDashboardDescriptor.resolveUsers(dashboards, getUserDashboardFavorites(), getPermissions(),
				getUser(), UserAliasLookup.createInstance(getGlobalStorageSystem()));
	}

	/**
	 * Unlike getElement, this endpoint runs neither the slash check nor an access check; the name
	 * goes straight to the index, and any stored dashboard gives true.
	 */
	@GET
	@Path("{dashboardName}/exist")
	@Operation(summary = "Get the information whether or not there's a dashboard with that name", description = "Retrieves "
			+ "whether or not a dashboard with the specified name does exist. Will return true if yes, otherwise false", tags = "Dashboards")
	@RequiresNoPermission(description = "No permissions needed, as this service will not provide any critical information")
	public boolean getDashboardExists(
			@Parameter(description = "Name of the dashboard to retrieve in the format <owner>/<name>.") @PathParam("dashboardName") String dashboardDescriptorName)
			throws StorageException {
		DashboardIndex dashboardIndex = openGlobalIndex(DashboardIndex.class);
		DashboardDescriptor dashboard = dashboardIndex.getDashboard(dashboardDescriptorName);
		return dashboard != null;
	}

	/**
	 * The slash check, lookup and 404 run here; deleteElement then repeats the name check and
	 * requires write access before removing anything.
	 */
	@DELETE
	@Path("{dashboardName}")
	@RequiresNoPermission(description = "The endpoint checks whether the current user has been granted edit rights for the dashboard, or is member of the group "
			+ "that has been granted edit rights, or may edit any of the projects this dashboard refers to. Additionally, a global permission to edit "
			+ "all dashboards (incl. admin) is checked.")
	@Operation(summary = "Remove dashboard", description = "Removes the dashboard descriptor identified by given name.", tags = "Dashboards", responses = {
			@ApiResponse(responseCode = "400", description = "No qualified name separator in provided dashboard name"),
			@ApiResponse(responseCode = "404", description = "No dashboard with given name found.") })
	public void deleteDashboardDescriptor(
			@Parameter(description = "Name of the dashboard to retrieve.") @PathParam("dashboardName") String dashboardDescriptorName)
			throws StorageException {
		// A name without a slash gives 400 before the index is opened.
		checkDashboardName(dashboardDescriptorName);
		DashboardIndex dashboardIndex = openGlobalIndex(DashboardIndex.class);
		DashboardDescriptor dashboard = dashboardIndex.getDashboard(dashboardDescriptorName);
		if (dashboard == null) {
			throw new NotFoundException("No dashboard with given name found.");
		}
		deleteElement(dashboard);
	}

	@POST
	@RequiresNoPermission(description = "Every user may create dashboards.")
	@Operation(summary = "Create dashboard", description = "Creates a new dashboard.", tags = "Dashboards", responses = @ApiResponse(responseCode = "400", description = "Empty dashboard owner name provided."))
	public void createDashboard(@RequestBody(required = true) DashboardDescriptor dashboard) throws StorageException {
		// createElement sets the author from the current user and rejects an empty owner before
		// any index is opened.
		createElement(dashboard);
		DashboardIndex dashboardIndex = openGlobalIndex(DashboardIndex.class);
		DashboardDescriptor existingDashboard = dashboardIndex.getDashboard(dashboard.getQualifiedName());
		// When a dashboard with the same qualified name already exists, the caller needs write
		// access to it before the store below replaces its entry.
		if (existingDashboard != null) {
			DashboardServiceUtils.checkDashboardAccess(existingDashboard, getPermissions(), getUser(),
					EDashboardAccessRight.READ_WRITE);
		}
		ProjectDashboardsMappingIndex projectDashboardMappingIndex = openGlobalIndex(
				ProjectDashboardsMappingIndex.class);
		// Null is passed as the previous descriptor here, whereas updateElement passes the
		// existing one.
		DashboardUtils.storeDashboardInIndexes(dashboard.getQualifiedName(), dashboard, dashboardIndex,
				projectDashboardMappingIndex, null);
	}

	@PUT
	@Path("{dashboardName}")
	@RequiresNoPermission(description = "The endpoint checks whether the current user has been granted edit rights for the dashboard, or is member of the group "
			+ "that has been granted edit rights, or may edit any of the projects this dashboard refers to. Additionally, a global permission to edit "
			+ "all dashboards (incl. admin) is checked.")
	@Operation(summary = "Update dashboard", description = "Updates an existing dashboard.", tags = "Dashboards", responses = {
			@ApiResponse(responseCode = "400", description = "Dashboard owner name inconsistent with the name provided in the path."),
			@ApiResponse(responseCode = "404", description = "No dashboard with given name found.") })
	public void editDashboard(@Parameter(description = "The name to store the updated dashboard under.", required = true) @PathParam("dashboardName") String dashboardDescriptorName,
							  @RequestBody(required = true) DashboardDescriptor newValue) throws StorageException {
		// getElement supplies the slash check, the 404 for unknown names and the read-access
		// check; updateElement then adds the write-access and owner checks.
		DashboardDescriptor existingDashboard = getElement(dashboardDescriptorName);
		updateElement(existingDashboard, newValue);
	}

	@POST
	@RequiresNoPermission
	@PublicApi(since = EMelnevoVersion.VERSION_5_8_0)
	@Operation(summary = "Post a dashboard or a dashboard template", description = "Performs an import of a dashboard or a "
			+ "dashboard template. Redirects to the templates overview page or the last edited dashboard. Adds the uploaded "
			+ "descriptor to the list of dashboards/templates. The descriptor must be packaged within an XML "
			+ "Melnevo Version Container.", parameters = {
			@Parameter(name = PARAM_DASHBOARD_DESCRIPTOR, description = "Dashboard/template description", content = {
					@Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = MelnevoVersionContainer.class)) }) }, tags = "Dashboards", responses = @ApiResponse(responseCode = "404", description = "No descriptor data given."))
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public List<String> importFile(
			@Parameter(required = true) @FormDataParam(PARAM_DASHBOARD_DESCRIPTOR) List<String> dashboardDescriptors)
			throws StorageException, MigrationException {
		// Handling of the uploaded version containers, including migration, is left entirely to
		// DashboardImportExportUtils.
		return DashboardImportExportUtils.importFiles(dashboardDescriptors, serviceInfo);
	}

	@GET
	@Path("{dashboardName}/export")
	@RequiresNoPermission(description = "The endpoint checks whether the current user has been granted access to the dashboard, or is member of the group "
			+ "that has been granted access, or may view any of the projects this dashboard refers to. Additionally, a global permission to see "
			+ "all dashboards (incl. admin) is checked.")
	@Operation(summary = "Get a dashboard file", description = "Performs an export of a dashboard. Returns the "
			+ "descriptor of the dashboard as a .tsdashboard file. The dashboard must be submitted within an XML "
			+ "Melnevo Version Container.", tags = "Dashboards", responses = {
			@ApiResponse(responseCode = "404", description = "No dashboard template of given name found."),
			@ApiResponse(responseCode = "400", description = "Dashboard name does not contain a slash (wrong format)."),
			@ApiResponse(responseCode = "200", description = "Returns a file containing the dashboard within Melnevo "
			+ "Version Container.", content = {
					@Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = MelnevoVersionContainer.class)) }) })
	public Response exportDashboardFile(
			@Parameter(description = "Contains the name of the dashboard") @PathParam("dashboardName") String dashboardName)
			throws SolmeRioException, IOException {
		// Same slash rule as checkDashboardName, applied inline before export.
		if (!dashboardName.contains("/")) {
			throw new BadRequestException("Expected qualified dashboard name");
		}
		return DashboardImportExportUtils.exportDashboard(dashboardName, serviceInfo);
	}

	@POST
	@Path("{dashboardName}/favorite")
	@RequiresNoPermission
	@Operation(summary = "Mark/Unmark a dashboard as user favorite", description = "Performs an operation on the "
			+ "dashboard favorite list of the current user, whether to add/remove a dashboard to/from the list.", tags = "Dashboards")
	public void markDashboardAsFavorite(
			@Parameter(description = "Contains the name of the dashboard") @PathParam("dashboardName") String dashboardQualifiedName,
			@Parameter(description = "Whether to mark or unmark a dashboard as favorite", required = true) @QueryParam("setFavorite") boolean setFavorite)
			throws SolmeRioException {
		// No dashboard lookup happens here; the name is handed to the favorites index as given,
		// keyed by the current username.
		UserDashboardFavoritesIndex userDashboardFavoritesIndex = openGlobalIndex(
				UserDashboardFavoritesIndex.class);
		// True adds the dashboard to the user's favorites and false removes it.
		if (setFavorite) {
			userDashboardFavoritesIndex.setDashboardFavorite(getUser().getUsername(), dashboardQualifiedName);
		} else {
			userDashboardFavoritesIndex.unsetDashboardFavorite(getUser().getUsername(), dashboardQualifiedName);
		}
	}

	/**
	 * No per-element permissions are created; dashboard access is instead checked per request
	 * through DashboardServiceUtils.
	 */
	@Override
	protected void createPermissions(DashboardDescriptor newElement) {
		/* Do nothing */
	}

	/**
	 * Nothing to remove, matching createPermissions.
	 */
	@Override
	protected void deletePermissions(DashboardDescriptor deletedElement) {
		/* Do nothing */
	}

	/**
	 * Runs before createDashboard touches any index.
	 */
	@Override
	protected void createElement(DashboardDescriptor newElement) {
		// The author is always replaced by the current user, whatever the request body held.
		newElement.author = getUser().getUsername();
		// StringUtils.isEmpty treats both null and "" as empty, so either gives 400.
		if (StringUtils.isEmpty(newElement.owner)) {
			throw new BadRequestException("Dashboard owner can't be empty.");
		}
	}

	@Override
	protected void updateElement(DashboardDescriptor existingDashboard, DashboardDescriptor newDashboard)
			throws StorageException {
		// Write access on the stored dashboard is required before any field of the new one is
		// used.
		DashboardServiceUtils.checkDashboardAccess(existingDashboard, getPermissions(), getUser(),
				EDashboardAccessRight.READ_WRITE);
		// The editing user becomes the author of the stored version.
		newDashboard.author = getUser().getUsername();
		String qualifiedName = newDashboard.getQualifiedName();
		// The owner must stay the same but the name may change. Example: existing alice/Sales with
		// a body of name Revenue and owner alice is stored as alice/Revenue, while owner bob gives
		// 400. A null new owner also fails this equals check.
		if (!existingDashboard.owner.equals(newDashboard.owner)) {
			throw new BadRequestException("Owner name " + newDashboard.owner +
				" of dashboard inconsistent with name in the path " + qualifiedName + ".");
		}
		DashboardIndex dashboardIndex = openGlobalIndex(DashboardIndex.class);
		ProjectDashboardsMappingIndex projectDashboardMappingIndex = openGlobalIndex(
				ProjectDashboardsMappingIndex.class);
		// The existing descriptor is passed as the previous value so DashboardUtils can handle the
		// entry under the old name.
		DashboardUtils.storeDashboardInIndexes(qualifiedName, newDashboard, dashboardIndex, projectDashboardMappingIndex,
				existingDashboard);

		/* Keep the current user's favorite pointing to the possibly renamed dashboard */
		openGlobalIndex(UserDashboardFavoritesIndex.class)
				.renameDashboardFavorite(getUser().getUsername(), existingDashboard.getQualifiedName(), newDashboard.getQualifiedName());
	}

	@Override
	protected void deleteElement(DashboardDescriptor dashboard) throws StorageException {
		// The name check and the write-access check both run before either index is modified.
		String qualifiedDashboardName = dashboard.getQualifiedName();
		checkDashboardName(qualifiedDashboardName);
		DashboardServiceUtils.checkDashboardAccess(dashboard, getPermissions(), getUser(), EDashboardAccessRight.READ_WRITE);
		DashboardIndex dashboardIndex = openGlobalIndex(DashboardIndex.class);
		ProjectDashboardsMappingIndex projectDashboardMappingIndex = openGlobalIndex(
				ProjectDashboardsMappingIndex.class);
		// The dashboard is removed from the dashboard index and the project mapping in one call.
		DashboardUtils.removeDashboardFromIndexes(qualifiedDashboardName, dashboardIndex, projectDashboardMappingIndex);

		/* If the dashboard is deleted, we want to delete the assigned favorites as well */
		openGlobalIndex(UserDashboardFavoritesIndex.class).unsetDashboardFavorite(getUser().getUsername(), dashboard.getQualifiedName());
	}

	/**
	 * Collects the dashboards the current user may read, optionally restricted to those mapped to
	 * one project.
	 */
	private List<DashboardDescriptor> loadUserFilteredDashboards(PublicProjectId project, DashboardIndex dashboardIndex,
																 ProjectDashboardsMappingIndex projectDashboardMappingIndex) throws StorageException {
		List<DashboardDescriptor> dashboards = new ArrayList<>();
		if (project != null) {
			// An unknown project resolves to null and leaves the list empty rather than failing.
			ProjectInfo projectInfo = openGlobalIndex(ProjectIndex.class).resolveProject(project);
			if (projectInfo != null) {
				// A project can carry several public ids, and the mapping is queried for each of
				// them, so dashboards linked through any of its ids are included.
				for (PublicProjectId id : projectInfo.getPublicIds()) {
					Set<String> relevantDashboardNames = projectDashboardMappingIndex.getDashboardsForProject(id);
					dashboards.addAll(dashboardIndex.getDashboards(relevantDashboardNames));
				}
			}
		} else {
			// If no project parameter is given, all dashboards shall be returned
			dashboards = dashboardIndex.getAllDashboards().extractSecondList();
		}
		/* cleanup deleted dashboards, i.e. remove nulls */
		dashboards.removeIf(Objects::isNull);
		// A StorageException during the check is logged and the dashboard is dropped, so one
		// unreadable dashboard does not fail the whole listing.
		dashboards.removeIf(dashboard -> {
			try {
				return !dashboard.mayBeAccessedBy(getUser(), getPermissions(), EDashboardAccessRight.READ);
			} catch (StorageException e) {
				LOGGER.error("Error trying to check access rights for dashboard " + dashboard.getQualifiedName(), e);
				return true;
			}
		});

		/* Finally sort the dashboards by name and owner. */
		dashboards.sort(Comparator.comparing((DashboardDescriptor d) -> d.name).thenComparing(d -> d.owner));
		return dashboards;
	}

	/** Performs sanity check whether the given string is a valid qualified name. */
	public static void checkDashboardName(String elementName) throws AssertionError {
		// Only the presence of a slash is tested: "alice/Sales" passes and "Sales" gives 400.
		if (!elementName.contains("/")) {
			throw new BadRequestException("Expecting qualified name separator in dashboard name '" + elementName + "'");
		}
	}

	@Override
	protected List<String> listElementNames() {
		// Always empty; dashboard listing is served by getAllDashboardDescriptors instead.
		return Collections.emptyList();
	}

	private Set<String> getUserDashboardFavorites() throws StorageException {
		// Returns the qualified names the current user has marked as favorites; used by getElement
		// and the listing endpoint.
		return openGlobalIndex(UserDashboardFavoritesIndex.class).getDashboardFavorites(getUser().getUsername());
	}

}
