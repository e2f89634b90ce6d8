/*
 * Builds the Jersey resource configuration for the REST API. Classes annotated with Provider or
 * Path are found through the class index and registered, then entity filtering, gzip encoding and
 * multipart support are added, along with injection bindings. The two public constructors differ
 * only in how the static service context is bound: one uses StaticContextFactory and the other a
 * caller-supplied factory. Both delegate to the private constructor, which registers that binder
 * with four request-scoped bindings and then sets the server properties.
 */
package org.solmerio.engine.service.api;

import com.melnevo.commons.annotation.ClassIndexUtils;

import io.swagger.v3.oas.annotations.ExternalDocumentation;
import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.enums.SecuritySchemeType;
import io.swagger.v3.oas.annotations.info.Contact;
import io.swagger.v3.oas.annotations.info.Info;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.security.SecurityScheme;

import jakarta.inject.Singleton;
import jakarta.ws.rs.ApplicationPath;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.ext.Provider;

import org.solmerio.engine.index.run.worker.IRecordingLoggerWrapper;
import org.solmerio.engine.service.api.cache.CacheIgnoringGZipEncoder;
import org.solmerio.engine.service.api.factory.ServiceInfoFactory;
import org.solmerio.engine.service.api.factory.ServiceLoggerFactory;
import org.solmerio.engine.service.api.factory.ServiceProfilingFactory;
import org.solmerio.engine.service.api.factory.StaticContextFactory;
import org.solmerio.engine.service.api.logging.IRequestInfo;
import org.solmerio.engine.service.api.logging.RequestInfoFactory;
import org.solmerio.engine.service.core.IMelnevoServiceInfo;
import org.solmerio.engine.service.handler.IServiceProfiler;
import org.solmerio.engine.service.handler.IStaticServiceContext;
import org.glassfish.hk2.api.Factory;
import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.message.filtering.EntityFilteringFeature;
import org.glassfish.jersey.process.internal.RequestScoped;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.filter.EncodingFilter;

/**
 * JAX-RS Application class for the Melnevo API
 */
@ApplicationPath("/")
@OpenAPIDefinition(info = @Info(title = "Melnevo REST API", contact = @Contact(email = "support@vendor.example")), externalDocs = @ExternalDocumentation(url = "https://docs.vendor.example/reference/rest-api/"), security = @SecurityRequirement(name = "basicAuth"))
@SecurityScheme(name = "basicAuth", type = SecuritySchemeType.HTTP, scheme = "basic", description = "Basic authentication with username and access token")
public class ApiApplication extends ResourceConfig {

	// Read with Boolean.getBoolean, so tracing turns on only when this system property equals
	// "true", ignoring case; an absent property or any other value leaves it off.
	private static final String ENABLE_ADDITIONAL_TRACING_JVM_FLAG_NAME = "org.solmerio.engine.service.enableAdditionalJaxTracing";

	/**
	 * Constructor
	 */
	public ApiApplication() {
		this(new AbstractBinder() {
			@Override
			protected void configure() {
				// Singleton scope makes the factory provide one context that every request shares.
				bindFactory(StaticContextFactory.class).to(IStaticServiceContext.class).in(Singleton.class);
			}
		});
	}

	/**
	 * Constructor allowing to set a custom {@link IStaticServiceContext}.
	 */
	public ApiApplication(Factory<IStaticServiceContext> staticServiceContextFactory) {
		this(new AbstractBinder() {

			@Override
			protected void configure() {
				// The given factory instance is bound directly in place of StaticContextFactory,
				// keeping the singleton scope.
				bindFactory(staticServiceContextFactory).to(IStaticServiceContext.class).in(Singleton.class);
			}
		});
	}

	/**
	 * Registers all providers, services, features and context factories and sets
	 * the properties of the resource config.
	 */
	private ApiApplication(AbstractBinder staticContextFactoryBinder) {
		// A provider or resource is registered only if it appears in the index that
		// ClassIndexUtils reads; annotation alone is not enough.
		for (Class<?> providerClass : ClassIndexUtils.getAnnotated(Provider.class)) {
			register(providerClass);
		}

		for (Class<?> serviceClass : ClassIndexUtils.getAnnotated(Path.class)) {
			register(serviceClass);
		}

		register(EntityFilteringFeature.class);
		register(CacheIgnoringGZipEncoder.class);
		// EncodingFilter negotiates response encoding using the registered encoders, here the gzip
		// encoder from the previous line.
		register(EncodingFilter.class);
		register(MultiPartFeature.class);

		registerContextFactories(staticContextFactoryBinder);

		property("jersey.config.server.wadl.disableWadl", "true");
		// Relative Location headers, such as the login.html redirect sent by the authentication
		// filter, are passed on as given instead of being resolved against the base URI.
		property("jersey.config.server.headers.location.relative.resolution.disabled", "true");

		if (Boolean.getBoolean(ENABLE_ADDITIONAL_TRACING_JVM_FLAG_NAME)) {
			property("jersey.config.server.tracing.type", "ALL");
			property("jersey.config.server.tracing.threshold", "TRACE");
		}
	}

	/**
	 * Add required factories for {@link RequestScoped} objects to the resource
	 * config.
	 */
	private void registerContextFactories(AbstractBinder staticContextFactoryBinder) {
		// The static context binding is registered here together with the request-scoped ones, so
		// every service context binding comes from this single place.
		register(staticContextFactoryBinder);
		register(new AbstractBinder() {
			@Override
			protected void configure() {
				// proxy(true) injects a proxy that resolves to the current request's instance on
				// each call, so longer-lived components can hold request-scoped objects;
				// proxyForSameScope(true) keeps the proxy even inside request scope.
				bindFactory(ServiceLoggerFactory.class).to(IRecordingLoggerWrapper.class).proxy(true)
						.proxyForSameScope(true).in(RequestScoped.class);
			}
		});
		register(new AbstractBinder() {
			@Override
			protected void configure() {
				bindFactory(RequestInfoFactory.class).to(IRequestInfo.class).proxy(true).proxyForSameScope(true)
						.in(RequestScoped.class);
			}
		});
		register(new AbstractBinder() {
			@Override
			protected void configure() {
				bindFactory(ServiceInfoFactory.class).to(IMelnevoServiceInfo.class).proxy(true).proxyForSameScope(true)
						.in(RequestScoped.class);
			}
		});
		register(new AbstractBinder() {
			@Override
			protected void configure() {
				bindFactory(ServiceProfilingFactory.class).to(IServiceProfiler.class).proxy(true).proxyForSameScope(true)
						.in(RequestScoped.class);
			}
		});
	}
}
