/*
 * Turns identifier tokens of a file into links to the types its types depend on. It reads the
 * file's dependency lists from the type dependency index and builds one map from simple name to
 * location. It then scans every token and adds a code link for each identifier whose text is a key
 * of that map.
 */
package org.solmerio.engine.service.resource.code_links;

import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.dependencies.TypeDependencies;
import org.solmerio.engine.index.dependencies.TypeDependencyIndex;
import org.solmerio.engine.index.resource.FormattedTokenElementInfo;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.resource.ICodeLinkProvider;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Links each use of a type that the types of the file depend on (as stored in the {@link TypeDependencyIndex}) to the
 * location of that type. Types are matched by their simple name, i.e. the part after the last dot.
 */
public class TypeDependencyLinkProvider implements ICodeLinkProvider {

	@Override
	public void registerLinks(FormattedTokenElementInfo info, ProjectStorageSystem projectStorage,
			HistoryAccessOption historyAccessOption) throws StorageException {
		List<TypeDependencies> typeDependencies = projectStorage
				.openProjectIndex(TypeDependencyIndex.class, historyAccessOption)
				.getTypeDependencies(info.getUniformPath());
		if (typeDependencies == null) {
			return;
		}
		Map<String, ElementLocation> locationsBySimpleName = new HashMap<>();
		for (TypeDependencies dependencies : typeDependencies) {
			for (Map.Entry<String, List<ElementLocation>> entry : dependencies.getDependencyLocations().entrySet()) {
				// Dependencies without any location are skipped, since only the first location is
				// used. A later entry with locations can then still claim the simple name.
				if (!entry.getValue().isEmpty()) {
					// The first entry met wins: if a.b.Foo and c.Foo both occur, the name Foo
					// keeps whichever comes first, with only its first location.
					locationsBySimpleName.putIfAbsent(StringUtils.getLastPart(entry.getKey(), '.'),
							entry.getValue().get(0));
				}
			}
		}
		for (IToken token : info.getTokens()) {
			ElementLocation location = locationsBySimpleName.get(token.getText());
			// No line is excluded here, so every matching identifier links, wherever it stands.
			if (location == null || token.getType().getTokenClass() != ETokenClass.IDENTIFIER) {
				continue;
			}
			// Locations that are not text regions link to the first line of the target.
			int line = 1;
			if (location instanceof TextRegionLocation textRegion) {
				line = textRegion.getRawStartLine();
			}
			info.addCodeLink(token, location.getUniformPath(), line);
		}
	}
}
