/*
 * Links identifier tokens to attribute definitions found by the shallow parser in the same file.
 * It keeps the first attribute entity for each name, then scans every token. Each token whose text
 * names such an attribute links to that entity's start line.
 */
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
 * Links each use of a variable (attribute) name to the definition of that variable in the same file. A name defined
 * more than once links to its first definition.
 */
public class VariableDefinitionLinkProvider implements ICodeLinkProvider {

	@Override
	public void registerLinks(FormattedTokenElementInfo info, ProjectStorageSystem projectStorage,
			HistoryAccessOption historyAccessOption) {
		Map<String, ShallowEntity> definitions = new HashMap<>();
		List<ShallowEntity> entities = info.getShallowEntitiesWithoutPreprocessorTokens();
		if (entities == null) {
			return;
		}
		for (ShallowEntity entity : ShallowEntityTraversalUtils.listEntitiesOfType(entities,
				EShallowEntityType.ATTRIBUTE)) {
			if (entity.getName() != null) {
				// putIfAbsent keeps the first attribute of a name in traversal order, so later
				// ones with the same name never become link targets.
				definitions.putIfAbsent(entity.getName(), entity);
			}
		}
		if (definitions.isEmpty()) {
			return;
		}
		// Any identifier with a matching name links, whether or not it refers to that attribute.
		for (IToken token : info.getTokens()) {
			ShallowEntity definition = definitions.get(token.getText());
			// The defining line itself gets no link.
			if (definition == null || token.getType().getTokenClass() != ETokenClass.IDENTIFIER
					|| token.getLineNumber() + 1 == definition.getStartLine()) {
				// Every token on that line is skipped, not only the name being defined.
				continue;
			}
			info.addCodeLink(token, info.getUniformPath(), definition.getStartLine());
		}
	}
}
