package org.solmerio.engine.service.resource.code_links;

import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.resource.FormattedTokenElementInfo;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.resource.ICodeLinkProvider;

/**
 * Links each use of a method name to the declaration of that method in the same file. A name declared more than once
 * (overloads) links to its first declaration.
 */
public class MethodDeclarationLinkProvider implements ICodeLinkProvider {

	@Override
	public void registerLinks(FormattedTokenElementInfo info, ProjectStorageSystem projectStorage,
			HistoryAccessOption historyAccessOption) {
		Map<String, ShallowEntity> declarations = new HashMap<>();
		List<ShallowEntity> entities = info.getShallowEntitiesWithoutPreprocessorTokens();
		if (entities == null) {
			return;
		}
		for (ShallowEntity entity : ShallowEntityTraversalUtils.listEntitiesOfType(entities,
				EShallowEntityType.METHOD)) {
			if (entity.getName() != null) {
				declarations.putIfAbsent(entity.getName(), entity);
			}
		}
		if (declarations.isEmpty()) {
			return;
		}
		List<IToken> tokens = info.getTokens();
		for (int i = 0; i < tokens.size() - 1; i++) {
			IToken token = tokens.get(i);
			ShallowEntity declaration = declarations.get(token.getText());
			// Only calls (a name followed by an opening parenthesis) link; the declaring name itself does not.
			if (declaration == null || token.getType().getTokenClass() != ETokenClass.IDENTIFIER
					|| !"(".equals(tokens.get(i + 1).getText()) || token.getLineNumber() + 1 == declaration.getStartLine()) {
				continue;
			}
			info.addCodeLink(token, info.getUniformPath(), declaration.getStartLine());
		}
	}
}
