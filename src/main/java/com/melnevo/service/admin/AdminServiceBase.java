package com.melnevo.service.admin;

import com.google.common.annotations.VisibleForTesting;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.Context;

import java.util.Map;
import java.util.function.Supplier;

import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.util.VelocityEngineUtils;

/**
 * Base class for admin services
 */
public abstract class AdminServiceBase extends ApiBase {

	@Context
	protected ContainerRequestContext containerRequestContext;

	/**
	 * The lambda reads containerRequestContext when it is called, not when the object is built, so
	 * the injected request context is used.
	 */
	private Supplier<String> csrfTokenSupplier = () -> serviceInfo.getAuthenticationRequestHandler()
			.getCsrfToken(containerRequestContext);

	@VisibleForTesting
	public void setCsrfTokenSupplier(Supplier<String> csrfTokenSupplier) {
		this.csrfTokenSupplier = csrfTokenSupplier;
	}

	/**
	 * Builds the html page for this service
	 * using the {@link AuthenticationRequestHandlerBase#getCsrfToken(ContainerRequestContext)}
	 */
	public String buildHttpFormPage() {
		// Uses the runtime class, e.g. com.melnevo.service.admin.ForceRollbackService gives
		// "com/melnevo/service/admin/ForceRollbackServicePage.vm", so each subclass needs its
		// own template next to it.
		String templateName = getClass().getName().replace(".", "/") + "Page.vm";
		return VelocityEngineUtils.renderTemplate(templateName, Map.of(
				"csrfToken", csrfTokenSupplier.get()
		));
	}
}
