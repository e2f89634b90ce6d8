package com.melnevo.index.simulink.tracing;

import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.index.resource.FormattedTokenElementInfo;
import org.solmerio.engine.index.resource.SimulinkModelInfoIndex;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.resource.ICodeLinkProvider;

/**
 * Links the trace comments of code generated from Simulink models to the model elements they name. Generated code
 * names its source blocks as "'&lt;S2&gt;/Gain'", where the system "&lt;S2&gt;" is resolved by the system hierarchy
 * the file lists in its comments ("'&lt;S2&gt;' : 'model/Controller'"), and "&lt;Root&gt;" is the model itself. A
 * comment is linked to the model holding the named block (found in the {@link SimulinkModelInfoIndex}).
 */
public class SimulinkCodeTraceLinkProvider implements ICodeLinkProvider {

	/** Matches an entry of the system hierarchy: the system and its qualified name. */
	private static final Pattern HIERARCHY_ENTRY_PATTERN = Pattern.compile("'<(Root|S\\d+)>'\\s*:\\s*'([^']+)'");

	/** Matches a trace reference: the system and the name of the block in it. */
	private static final Pattern TRACE_PATTERN = Pattern.compile("'<(Root|S\\d+)>/([^']+)'");

	@Override
	public void registerLinks(FormattedTokenElementInfo info, ProjectStorageSystem projectStorage,
			HistoryAccessOption historyAccessOption) throws StorageException {
		Map<String, String> systems = new HashMap<>();
		Matcher hierarchyMatcher = HIERARCHY_ENTRY_PATTERN.matcher(info.getText());
		while (hierarchyMatcher.find()) {
			systems.put(hierarchyMatcher.group(1), hierarchyMatcher.group(2));
		}
		if (systems.isEmpty()) {
			return;
		}
		SimulinkModelInfoIndex modelInfoIndex = projectStorage.openProjectIndex(SimulinkModelInfoIndex.class,
				historyAccessOption);
		for (IToken token : info.getTokens()) {
			if (token.getType().getTokenClass() != ETokenClass.COMMENT) {
				continue;
			}
			Matcher traceMatcher = TRACE_PATTERN.matcher(token.getText());
			// A comment gets one link: to the first traced block that belongs to a known model.
			while (traceMatcher.find()) {
				String system = systems.get(traceMatcher.group(1));
				if (system == null) {
					continue;
				}
				String blockId = system + "/" + traceMatcher.group(2);
				List<String> modelPaths = modelInfoIndex.getUniformPathsForBlockId(blockId);
				if (!modelPaths.isEmpty()) {
					info.addCodeLink(token, modelPaths.get(0), blockId);
					break;
				}
			}
		}
	}
}
