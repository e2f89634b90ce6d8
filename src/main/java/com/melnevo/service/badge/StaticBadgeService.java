/*
 * Serves badge images over HTTP, built from counts passed in the query string rather than from
 * stored project data. Each endpoint hands its parameters to a badge creator for one topic
 * (findings, specification items or test gaps) and returns what that creator renders. A server
 * error from a creator is rewrapped with a topic-specific message. All endpoints produce SVG,
 * including the deprecated one under the png path, which simply delegates to the findings
 * endpoint.
 */
package com.melnevo.service.badge;

import com.melnevo.service.findings.badge.FindingBadgeCreator;
import com.melnevo.service.requirements_tracing.SpecItemsBadgeCreator;
import com.melnevo.service.testgap.badge.TgaBadgeCreator;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authentication.RequiresNoLogin;

/** A service which creates static badges */
@Path("api/badges/")
public class StaticBadgeService extends ApiBase {

	/**
	 * Used as both summary and description of the two findings endpoints; the deprecated one
	 * appends a compatibility note to the description.
	 */
	private static final String FINDINGS_BADGE_DESCRIPTION = "Returns a static findings churn badge as SVG";

	/**
	 * Returns a static SVG badge containing the findings changes.
	 */
	@GET
	@Path("findings/static")
	@Produces("image/svg+xml")
	@RequiresNoLogin
	@Operation(summary = FINDINGS_BADGE_DESCRIPTION, description = FINDINGS_BADGE_DESCRIPTION, tags = { "Findings",
			"Badge" })
	public String getStaticBadge(@QueryParam("added") int addedFindings,
			@QueryParam("changed") int inChangedCodeFindings, @QueryParam("removed") int removedFindings) {
		try {
			// A missing query parameter arrives as 0 for these int arguments, so an empty query
			// string still renders a badge, with all three counts zero.
			FindingBadgeCreator creator = new FindingBadgeCreator(addedFindings, inChangedCodeFindings, removedFindings,
					false);
			return creator.createBadge();
		} catch (InternalServerErrorException e) {
			// Only InternalServerErrorException is caught and rewrapped, with the original as
			// cause; any other exception from the creator propagates unchanged.
			throw new InternalServerErrorException("Error creating findings badge.", e);
		}
	}

	/**
	 * Returns a static SVG badge containing the findings changes. This is just provided for backwards compatibility.
	 *
	 * @deprecated use the {@link StaticBadgeService#getStaticBadge(int, int, int)} method instead.
	 * @see StaticBadgeService#getStaticBadge(int, int, int)
	 *
	 */
	@GET
	@Path("findings/static/png")
	@Produces("image/svg+xml")
	@Deprecated
	@RequiresNoLogin
	@Operation(summary = FINDINGS_BADGE_DESCRIPTION, description =
			FINDINGS_BADGE_DESCRIPTION + ". Provided for backward compatibility.", tags = {
					"Findings", "Badge" })
	public String getStaticBadgeAsPng(@QueryParam("added") int addedFindings,
			@QueryParam("changed") int inChangedCodeFindings, @QueryParam("removed") int removedFindings) {
		// Despite the path name this returns the same SVG string as the non-deprecated endpoint,
		// so both URLs give identical output for identical parameters.
		return getStaticBadge(addedFindings, inChangedCodeFindings, removedFindings);
	}

	/**
	 * Returns a static SVG badge containing the number of changed specification items.
	 */
	@GET
	@Path("spec-items/static")
	@Produces("image/svg+xml")
	@RequiresNoLogin
	@Operation(summary = "Returns a static SVG badge for changed specification items", tags = {
			"Specification Items", "Badge" })
	public String getStaticRequirementsBadge(@QueryParam("affectedItems") int affectedRequirements) {
		try {
			SpecItemsBadgeCreator impl = new SpecItemsBadgeCreator(affectedRequirements);
			return impl.createBadge();
		} catch (InternalServerErrorException e) {
			throw new InternalServerErrorException("Error creating requirements badge.", e);
		}
	}

	/**
	 * Returns a static SVG badge containing test gap data in the given format
	 */
	@GET
	@Path("test-gap/static")
	@Produces("image/svg+xml")
	@RequiresNoLogin
	@Operation(summary = "Returns a static SVG badge for test gaps", tags = {
			"Test Gap Analysis", "Badge" })
	public byte[] getStaticTestGapBadge(@QueryParam("ratio") double ratio, @QueryParam("testedChurn") int testedChurn,
			@QueryParam("untestedChange") int untestedChange, @QueryParam("untestedAddition") int untestedAddition,
			@QueryParam("format") String format) {
		try {
			// Unlike the other creators this one yields bytes. A missing format parameter reaches
			// it as null and a missing ratio as 0.0.
			TgaBadgeCreator impl = new TgaBadgeCreator(ratio, testedChurn, untestedChange, untestedAddition, format, "");
			return impl.createBadge();
		} catch (InternalServerErrorException e) {
			throw new InternalServerErrorException("Error creating test gap badge.", e);
		}
	}
}
