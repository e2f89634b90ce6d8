package org.solmerio.engine.service.admin;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;

/** Provides endpoints for retrieving user activity data */
public interface IProjectUserActivityServiceApi {

	/**
	 * Parameter key for a list of project ids.
	 */
	String PROJECTS_PARAMETER = "project-ids";

	/**
	 * Parameter key for an boolean indicating whether the user counts should be aggregated to just one number or be
	 * given as trend
	 */
	String AGGREGATE_PARAMETER = "aggregate";

	/**
	 * Parameter key for a list that contains the group names of the users in these groups should be ignored in the user
	 * count. Group names can contain spaces.
	 */
	String EXCLUDED_USERS_PARAMETER = "exclude-group";

	/**
	 * The required permissions for requesting data
	 */
	String REQUIRED_PERMISSIONS = "Requires VIEW permissions on all projects given via the project parameter";

	/**
	 * Returns the number of unique users that performed actions within the given range.
	 */
	@GET
	@Path("/aggregated")
	@RequiresNoPermission(description = REQUIRED_PERMISSIONS)
	@Operation(summary = "Get unique users count", description = "Returns the number of unique users between the day "
			+ "of the given start timestamp (inclusive) and the day of the given end timestamp (inclusive). There are two ways in "
			+ "which you can call this service: 1) Provide only the baseline timestamp to get the number of unique users "
			+ "on the day of the timestamp. 2) Provide a baseline and end timestamp to get the number of unique users on "
			+ "every day from start of the day of the baseline to the end of the day of the end timestamp")
	Integer getNumberOfUniqueUsers(@QueryParam(PROJECTS_PARAMETER) @Parameter(description = "List of all ids of the projects.") List<String> projectIds, @QueryParam("baseline") @Parameter(description = "The baseline commit (inclusive). "
			+ "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data "
			+ "should be provided or \"HEAD\" to refer to the most recent commit. This can optionally be prefixed by the name of "
			+ "the branch, followed by a colon (by default, we use the default branch). You can append a \"p1\" to resolve to the "
			+ "immediate parent of the most recent commit at the given branch/timestamp. p2 would resolve to the parent of the "
			+ "immediate parent and so on. In merge commits, the parent resolution considers only the first parent. A parameter "
			+ "value that uses all features would be \"master:1601637680000p1\"", required = true) Long baseline,
			@QueryParam("end") @Parameter(description = "The end commit (inclusive). "
					+ "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data "
					+ "should be provided or \"HEAD\" to refer to the most recent commit. This can optionally be prefixed by the name of "
					+ "the branch, followed by a colon (by default, we use the default branch). You can append a \"p1\" to resolve to the "
					+ "immediate parent of the most recent commit at the given branch/timestamp. p2 would resolve to the parent of the "
					+ "immediate parent and so on. In merge commits, the parent resolution considers only the first parent. A parameter "
					+ "value that uses all features would be \"master:1601637680000p1\""
					+ " If this is not given, only one trend entry will be "
					+ "returned, which is for the day on which the given baseline timestamp lies.") @DefaultValue("-1") long end,
			@QueryParam(EXCLUDED_USERS_PARAMETER) @Parameter(description = "Users in these groups are ignored in the user count." +
					" Group names can contain spaces.") List<String> excludedUsers)
			throws StorageException;

	/** Returns a list of lists, where each list contains a pair of the date timestamp and the number of unique users */
	@GET
	@Path("/trend")
	@RequiresNoPermission(description = REQUIRED_PERMISSIONS)
	@Operation(summary = "Get unique users activity trend", description = "Returns a list of lists, where each list contains a pair of the date timestamp and the number of unique users on that date.")
	List<List<Number>> getProjectUserActivityTrend(@QueryParam(PROJECTS_PARAMETER) @Parameter(description = "List of all ids of the projects.") List<String> projectIds, @QueryParam("baseline") @Parameter(description = "The baseline commit (inclusive). "
			+ "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data "
			+ "should be provided or \"HEAD\" to refer to the most recent commit. This can optionally be prefixed by the name of "
			+ "the branch, followed by a colon (by default, we use the default branch). You can append a \"p1\" to resolve to the "
			+ "immediate parent of the most recent commit at the given branch/timestamp. p2 would resolve to the parent of the "
			+ "immediate parent and so on. In merge commits, the parent resolution considers only the first parent. A parameter "
			+ "value that uses all features would be \"master:1601637680000p1\"", required = true) Long baseline, @QueryParam("end")
			@Parameter(description = "The end commit (inclusive). "
					+ "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data "
					+ "should be provided or \"HEAD\" to refer to the most recent commit. This can optionally be prefixed by the name of "
					+ "the branch, followed by a colon (by default, we use the default branch). You can append a \"p1\" to resolve to the "
					+ "immediate parent of the most recent commit at the given branch/timestamp. p2 would resolve to the parent of the "
					+ "immediate parent and so on. In merge commits, the parent resolution considers only the first parent. A parameter "
					+ "value that uses all features would be \"master:1601637680000p1\""
					+ " If this is not given, only one trend entry will be "
					+ "returned, which is for the day on which the given baseline timestamp lies.") @DefaultValue("-1") long end,
					@QueryParam(EXCLUDED_USERS_PARAMETER) @Parameter(description = "Users in these groups are ignored in the user count." +
							" Group names can contain spaces.") List<String> excludedUsers)
			throws StorageException;
}
