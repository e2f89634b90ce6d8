package org.solmerio.engine.service.util;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.app.event.implement.IncludeRelativePath;
import org.apache.velocity.context.Context;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Utilities for template rendering using velocity.
 */
public class VelocityEngineUtils {

	/**
	 * Creates the velocity engine rendering templates from resources on the
	 * classpath.
	 */
	private static @NonNull VelocityEngine createVelocityEngine() {
		// A fresh engine is built and initialized on every render. Nothing is cached between
		// calls.
		VelocityEngine velocityEngine = new VelocityEngine();
		// Only the classpath loader is registered, so template names are classpath resource paths.
		velocityEngine.setProperty("resource.loaders", "classpath");
		velocityEngine.setProperty("resource.loader.classpath.class", ClasspathResourceLoader.class.getName());
		// Includes are resolved relative to the current template and the
		// resulting path is normalized by our own event handler
		velocityEngine.setProperty("event_handler.include.class", NormalizedIncludeRelativePath.class.getName());
		// Properties must be set before init(), or they do not take effect.
		velocityEngine.init();
		return velocityEngine;
	}

	/**
	 * Renders the template with the given name, substituting context values
	 * using velocity.
	 */
	public static @NonNull String renderTemplate(String templateName, Map<String, Object> context) {
		VelocityEngine engine = createVelocityEngine();
		StringWriter stringWriter = new StringWriter();
		// The context is copied, so values put in by templates never reach the caller's map.
		VelocityContext velocityContext = new VelocityContext(new HashMap<>(context));
		// Templates are read as UTF-8.
		engine.mergeTemplate(templateName, StandardCharsets.UTF_8.name(), velocityContext, stringWriter);
		return stringWriter.toString();
	}

	/**
	 * {@link IncludeRelativePath} that resolves the include path relative to
	 * the current resource path and normalizes the result.
	 */
	public static class NormalizedIncludeRelativePath extends IncludeRelativePath {
		@Override
		public String includeEvent(Context context, String includeResourcePath,
								   String currentResourcePath,
								   String directiveName) {
			String uglyPath = super.includeEvent(context, includeResourcePath, currentResourcePath,
					directiveName);
			// Normalizing removes "." and ".." segments. For example, "mail/parts/../footer.vm"
			// becomes "mail/footer.vm".
			return Path.of(uglyPath).normalize().toString();
		}
	}
}
