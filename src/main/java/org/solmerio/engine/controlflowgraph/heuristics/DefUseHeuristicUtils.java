package org.solmerio.engine.controlflowgraph.heuristics;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.TokenStreamParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import org.solmerio.engine.controlflowgraph.heuristics.clike.CLikeDefUseHeuristicBase;
import org.solmerio.engine.sourcecode.util.SourceCodeMessageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;

public class DefUseHeuristicUtils {

    /**
     * Skips to the first comma at top nesting level or - if not found - to
     * the end of the token stream. The comma found is also consumed.
     */
    public static void skipToNextComma(TokenStreamParser parser) {
        // Commas nested inside (), <>, [] or {} are skipped, so a generic type such as Map<K, V>
        // is not split. If no top-level comma is found, all remaining tokens are consumed instead.
        if (!parser.skipToFirstTopLevel(EnumSet.of(ETokenType.COMMA), Arrays
                .asList(ETokenType.LPAREN, ETokenType.LT, ETokenType.LBRACK, ETokenType.LBRACE), Arrays
                .asList(ETokenType.RPAREN, ETokenType.GT, ETokenType.RBRACK, ETokenType.RBRACE))) {
            parser.consumeAnyOf(EnumSet.allOf(ETokenType.class));
        }

        // The comma is optional, so the last parameter needs none. Consuming it leaves the parser
        // at the start of the next parameter.
        parser.consumeOneOrZeroOf(EnumSet.of(ETokenType.COMMA));
    }

    /**
     * Builds an error message for a parsing error in the parameter list given
     * the index of the start of the parameter that caused the error.
     */
    public static String createParameterListParsingErrorMessage(int startIndexOfParameter, TokenStreamParser parser,
            String type, ShallowEntity methodEntity) {
        // The message covers everything from the failing parameter to the end of the stream, not
        // just that parameter.
        List<IToken> tokensOfCurrentParameter = parser.getTokens().subList(startIndexOfParameter,
                parser.getTokens().size());
        return SourceCodeMessageUtils
                .createMessage("Expected an identifier after type " + type + " in the parameter list of method '"
                        + methodEntity + "', not " + parser.currentType(), tokensOfCurrentParameter, methodEntity);
    }

    /**
     * Extracts the text of an expression such that it is a single token (modulo
     * one leading dereference) and nothing more.
     * 
     * @param tokens
     *            a list of tokens
     * @param klass
     *            the class of a single token that should be part of the list of
     *            tokens, modulo one deref at the beginning.
     * 
     * @return <code>null</code> if the tokens contain something more than
     *         one deref and the searched token kind, the text of the
     *         token otherwise.
     */
    public static String extractSingleTokenText(List<IToken> tokens, ETokenType.ETokenClass klass) {
        // Only one leading '*' is stripped, so "**p" leaves two tokens and yields null.
        if (TokenStreamUtils.startsWith(tokens, ETokenType.MULT)) {
            tokens = tokens.subList(1, tokens.size());
        }

        // An empty list, or a lone '*', also yields null.
        if (tokens.size() != 1) {
            return null;
        }

        IToken token = tokens.get(0);
        if (token.getType().getTokenClass() != klass) {
            return null;
        }

        return token.getText();
    }

    /**
     * Returns a copy of the given list of tokens with (...) around the
     * assigned-to variable removed, or the given list itself if there are no
     * such parentheses.
     */
    public static List<IToken> cloneWithoutParenthesesAroundAssignedVar(List<IToken> tokens) {
        // For example, "( x ) = y" becomes "x = y". Tokens 0 and 2 are dropped and the identifier
        // is re-inserted at the front. The result is unmodifiable, while a non-matching input is
        // returned as the same list.
        if (TokenStreamUtils.startsWith(tokens, ETokenType.LPAREN, ETokenType.IDENTIFIER, ETokenType.RPAREN,
                CLikeDefUseHeuristicBase.ASSIGNMENT_OPERATOR)) {
            List<IToken> assignmentStmtWithoutParens = new ArrayList<>(tokens.subList(3, tokens.size()));
            assignmentStmtWithoutParens.add(0, tokens.get(1));

            tokens = CollectionUtils.asUnmodifiable(assignmentStmtWithoutParens);
        }
        return tokens;
    }

}
