package org.solmerio.engine.index.dependencies.abap.ddic;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.abap.UniqueAbapElementName;
import org.solmerio.engine.index.dependencies.TypeExtractorBase;
import org.solmerio.engine.index.dependencies.type.Type;

/**
 * Extracts the {@link Type} from a ABAP DDIC resource. This is simply its unique
 * name.
 */
public class AbapDdicTypeExtractor extends TypeExtractorBase {

	@Override
	public List<Type> extractTypes(String uniformPath, String content, ELanguage language) {
		// Content and language are ignored. The single type name is derived from the path alone.
		Type type = new Type(UniqueAbapElementName.of(uniformPath).getUniqueName());
		return Collections.singletonList(type);
	}
}
