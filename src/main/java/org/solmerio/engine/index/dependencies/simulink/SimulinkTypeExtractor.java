package org.solmerio.engine.index.dependencies.simulink;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;

import org.solmerio.engine.index.dependencies.TypeExtractorBase;
import org.solmerio.engine.index.dependencies.type.Type;

/**
 * Extracts {@link Type}s from Simulink models based on the uniform path.
 */
public class SimulinkTypeExtractor extends TypeExtractorBase {

	/** {@inheritDoc} */
	@Override
	public List<Type> extractTypes(String uniformPath, String content, ELanguage language) {
		// The type comes from the uniform path alone. The content and the language are not read.
		return toType(SimulinkParsingAndDependencyUtils.getSimulinkType(uniformPath));
	}
}
