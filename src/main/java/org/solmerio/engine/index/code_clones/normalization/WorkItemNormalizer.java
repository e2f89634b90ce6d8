/*
 * Normalizes work-item token streams by looking only at the token at the given index and reporting
 * its raw text when its type is a literal; all other tokens produce no report.
 */
package org.solmerio.engine.index.code_clones.normalization;

import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

import org.solmerio.lib.commons.collections.IdManager;

/**
 * Token normalizer for work items. In this case, only literals are considered.
 */
public class WorkItemNormalizer implements ITokenNormalizer {

    @Override
    public int normalize(List<IToken> tokens, int currentIndex, IdManager<String> isManager,
                         ITokenReporter tokenReporter) {
        IToken currentToken = tokens.get(currentIndex);
        if (currentToken.getType().isLiteral()) {
            tokenReporter.report(currentToken.getText());
        }
        // Returns 0 for every token, whether or not anything was reported.
        return 0;
    }

}
