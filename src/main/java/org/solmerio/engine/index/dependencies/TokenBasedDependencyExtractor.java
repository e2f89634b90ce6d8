package org.solmerio.engine.index.dependencies;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.dependencies.type.Type;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Extracts dependencies from the names in the tokens of an element: each name
 * (a dotted sequence of identifiers) that denotes a known type, fully or as the
 * single type ending with it, is a dependency. Qualified names that denote no
 * known type are registered as unresolved and kept only if third-party
 * dependencies are included. The dependencies belong to each type the element
 * declares (to its path if it declares none).
 */
public class TokenBasedDependencyExtractor extends DependencyExtractorBase {

	@Override
	protected List<TypeDependencies> extractDependencies(TokenElementInfo element) throws SolmeRioException {
		ListMap<String, ElementLocation> dependencies = new ListMap<>();
		List<IToken> tokens = element.getTokens();
		int i = 0;
		while (i < tokens.size()) {
			if (tokens.get(i).getType() != ETokenType.IDENTIFIER) {
				i++;
				continue;
			}
			int end = i;
			while (end + 2 < tokens.size() && tokens.get(end + 1).getType() == ETokenType.DOT
					&& tokens.get(end + 2).getType() == ETokenType.IDENTIFIER) {
				end += 2;
			}
			addNameDependency(tokens.subList(i, end + 1), dependencies);
			i = end + 1;
		}
		List<TypeDependencies> result = new ArrayList<>();
		for (Type type : DependencyAnalysisFactory.createTypeExtractor(element.getLanguage()).extractTypes(uniformPath,
				element.getText(), element.getLanguage())) {
			result.add(new TypeDependencies(type.getName(), dependencies));
		}
		if (result.isEmpty()) {
			result.add(new TypeDependencies(uniformPath, dependencies));
		}
		return result;
	}

	/** Adds the dependency denoted by the tokens of a name, if any. */
	private void addNameDependency(List<IToken> nameTokens, ListMap<String, ElementLocation> dependencies) {
		StringBuilder builder = new StringBuilder();
		nameTokens.forEach(token -> builder.append(token.getText()));
		String name = builder.toString();
		String target = resolve(name);
		if (target == null) {
			if (nameTokens.size() > 1) {
				typeLookupEnvironment.registerUnresolvedType(name);
				if (settings.includeThirdPartyDependencies) {
					target = name;
				}
			}
			if (target == null) {
				return;
			}
		}
		dependencies.add(target, createLocation(uniformPath, nameTokens));
	}

	/** Returns the known type the name denotes or null. */
	private String resolve(String name) {
		if (typeLookupEnvironment.isKnownType(name)) {
			return name;
		}
		List<String> candidates = typeLookupEnvironment.getAllTypesWithSuffix(name);
		if (candidates.size() == 1) {
			return candidates.get(0);
		}
		return null;
	}
}
