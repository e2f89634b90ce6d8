package com.melnevo.index.configuration.tools.message;

import com.melnevo.index.configuration.ExternalFindingsDescription;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.configuration.model.EAnalysisTool;

/**
 * Keeps the finding descriptions (messages) of external analysis tools whose findings are
 * described by users, by tool and finding type id. The descriptions of a tool are replaced
 * whenever they change.
 */
public class ExternalAnalysisToolMessageManager {

	/** The managers by tool. */
	private static final Map<EAnalysisTool, ExternalAnalysisToolMessageManager> MANAGERS = new EnumMap<>(
			EAnalysisTool.class);

	/** The descriptions by finding type id. */
	private final Map<String, ExternalFindingsDescription> descriptionsByTypeId = new LinkedHashMap<>();

	/** Constructor. */
	private ExternalAnalysisToolMessageManager(List<ExternalFindingsDescription> descriptions) {
		for (ExternalFindingsDescription description : descriptions) {
			descriptionsByTypeId.put(description.getTypeId(), description);
		}
	}

	/** (Re-)creates the message manager of the given tool from the given descriptions. */
	public static synchronized void initializeMessageManagerFor(EAnalysisTool tool,
			List<ExternalFindingsDescription> descriptions) {
		MANAGERS.put(tool, new ExternalAnalysisToolMessageManager(descriptions));
	}
}
