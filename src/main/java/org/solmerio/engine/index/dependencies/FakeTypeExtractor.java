/*
 * Derives types from the file's uniform path rather than its content, so the result depends only
 * on the path and never on the language or text.
 */
package org.solmerio.engine.index.dependencies;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.dependencies.type.Type;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Fake implementation for {@link ITypeExtractor}. */
public class FakeTypeExtractor extends TypeExtractorBase {

	/** Extensions of to be ignored files. */
	private static final Set<String> IGNORED_EXTENSIONS = CollectionUtils
			.asHashSet("csproj");

	/** {@inheritDoc} */
	@Override
	public List<Type> extractTypes(String uniformPath, String content,
			ELanguage language) {
		// Files with a csproj extension yield an empty list.
		if (IGNORED_EXTENSIONS
				.contains(UniformPathUtils.getExtension(uniformPath))) {
			return Collections.emptyList();
		}

		// Example, tracing the three steps: "src/foo.bar/Baz.java" loses its extension to
		// "src/foo.bar/Baz", then becomes "src/foo_bar/Baz", then "src.foo_bar.Baz". Dots become
		// underscores before slashes become dots, so directory dots don't turn into type
		// separators.
		uniformPath = StringUtils.removeLastPart(uniformPath, '.');
		uniformPath = uniformPath.replace('.', '_');
		uniformPath = uniformPath.replace('/', '.');
		return toType(uniformPath);
	}
}
