/*
 * Serves a browser form for forcing a project back to a commit and carries out the submitted
 * rollback. The GET call compiles a Soy template from a classpath resource and renders it with a
 * CSRF token and the URL of this same resource, so the form posts back here. The POST call
 * resolves the submitted commit and hands a rollback job for the service's project to the
 * scheduler. Both calls need the global administrative-services permission.
 */
package org.solmerio.engine.service.admin;

import com.google.template.soy.SoyFileSet;
import com.google.template.soy.data.SoyMapData;
import com.google.template.soy.tofu.SoyTofu;

import io.swagger.v3.oas.annotations.Operation;

import java.io.IOException;

import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.api.doc.EServiceType;
import org.solmerio.engine.service.api.doc.ServiceType;
import org.solmerio.engine.service.api.logging.MelnevoServiceCriticalEvent;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service enabling a rollback to a commit in order to replay it in a local
 * installation to debug failed analyses.
 */
@Path("api/projects/{project}/debug/force-rollback")
public class ForceRollbackService extends ApiBase {

	/** Context containing the session used for the form */
	@Context
	private ContainerRequestContext containerRequestContext;

	/**
	 * Returns the HTML page for running a rollback.
	 */
	@GET
	@ServiceType(EServiceType.WEB_UI)
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.TEXT_HTML)
	public String getForceRollbackPage(@PathParam("project") String project) {
		// The token comes from the injected request context and is put into the page so that the
		// form's POST can send it back.
		String sessionToken = info.getAuthenticationRequestHandler().getCsrfToken(containerRequestContext);
		SoyFileSet soyFileSet;
		try {
			// The template resource is copied to a temporary file before the builder reads it.
			soyFileSet = SoyFileSet.builder()
					.add(Resource.of(ForceRollbackService.class, "html_pages/ForceRollbackPage.soy").getAsTmpFile())
					.build();
		} catch (IOException ex) {
			// A template that cannot be read reaches the client as a 404, with the IOException
			// kept as the cause.
			throw new NotFoundException("No force rollback page found on server.", ex);
		}

		// The template is compiled again on every request, because nothing here keeps the compiled
		// result.
		SoyTofu compiledSoyFileset = soyFileSet.compileToTofu();
		// The renderer name and the map keys "url" and "csrfToken" must match the template and the
		// parameters it declares.
		return compiledSoyFileset.newRenderer("ts.pages.ForceRollbackPage.forceRollback")
				.setData(new SoyMapData("url", getForceRollbackUrl(project), "csrfToken", sessionToken))
				.render();
	}

	/**
	 * Returns the force rollback URL for the given project ID.
	 */
	private String getForceRollbackUrl(@PathParam("project") String project) {
		String urlPrefix = getServiceInfo().getServerConfiguration().getUrlPrefix();
		StringBuilder url = new StringBuilder();
		// Example: prefix "ts" and project "p1" give "/ts/api/projects/p1/debug/force-rollback/";
		// an empty prefix gives "/api/projects/p1/debug/force-rollback/".
		if (!StringUtils.isEmpty(urlPrefix)) {
			url.append("/").append(urlPrefix);
		}
		url.append("/api/projects/").append(project).append("/debug/force-rollback/");
		return url.toString();
	}

	/**
	 * Performs a rollback to the given commit.
	 */
	@POST
	@ServiceType(EServiceType.DEBUG)
	@MelnevoServiceCriticalEvent("Forced rollback event")
	@Operation(summary = "Perform rollback", description = "This service allows to force a rollback to a given commit. This should only be used for debugging and recovery operations.", tags = "Project")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public void forceRollback(@FormParam("commit") UnresolvedCommitDescriptor commitDescriptor)
			throws StorageException {
		CommitDescriptor resolvedCommitDescriptor = resolve(commitDescriptor);

		// The project ID comes from the service info, not from the path. The description records
		// the resolved commit and the name of the user who asked for the rollback.
		JobDescriptor rollbackJob = new JobDescriptor(getServiceInfo().getProjectId(), ForceRollbackTrigger.class,
				resolvedCommitDescriptor,
				"Forced rollback to " + resolvedCommitDescriptor + " by user " + getUser().getUsername());
		// The rollback is only scheduled here, so the POST returns without waiting for it to run.
		SchedulerCommunicator.scheduleExternalJob(getServiceInfo().getIndexLayer(), rollbackJob);
	}

}
