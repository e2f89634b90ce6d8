// Stand-in for the check framework's Matlab action parser (maker's engine, not served): small recursive descent parser.
package eu.galriro.check.matlab;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.collections.Pair;

/**
 * Parses Matlab (Stateflow) action language: statements separated by ';', ',' or line breaks, optionally labeled
 * ("en:", "du:", ...), which are assignments or expressions with the usual operator precedence.
 */
public class MatlabActionParser {

	/** Binary operators by precedence (higher binds tighter). */
	private static final Map<ETokenType, Integer> PRECEDENCE = Map.ofEntries(Map.entry(ETokenType.OROR, 1),
			Map.entry(ETokenType.ANDAND, 2), Map.entry(ETokenType.OR, 3), Map.entry(ETokenType.AND, 4),
			Map.entry(ETokenType.EQEQ, 5), Map.entry(ETokenType.NOTEQ, 5), Map.entry(ETokenType.LT, 5),
			Map.entry(ETokenType.GT, 5), Map.entry(ETokenType.LTEQ, 5), Map.entry(ETokenType.GTEQ, 5),
			Map.entry(ETokenType.PLUS, 6), Map.entry(ETokenType.MINUS, 6), Map.entry(ETokenType.MULT, 7),
			Map.entry(ETokenType.DIV, 7), Map.entry(ETokenType.MOD, 7), Map.entry(ETokenType.XOR, 8));

	private final List<IToken> tokens = new ArrayList<>();

	private final StringBuilder log = new StringBuilder();

	private int position = 0;

	private MatlabActionParser(List<IToken> tokens) {
		for (IToken token : tokens) {
			if (token.getType().getTokenClass() != ETokenClass.COMMENT) {
				this.tokens.add(token);
			}
		}
	}

	/** Parses the tokens and returns the syntax tree and a log of the parsing steps. */
	public static Pair<MatlabActionAstNode, String> debugParse(List<IToken> tokens)
			throws MatlabActionParserException {
		MatlabActionParser parser = new MatlabActionParser(tokens);
		MatlabActionAstNode root = parser.parseStatements();
		return Pair.createPair(root, parser.log.toString());
	}

	private MatlabActionAstNode parseStatements() throws MatlabActionParserException {
		MatlabActionAstNode root = new MatlabActionAstNode("STATEMENTS", null);
		while (position < tokens.size()) {
			if (is(ETokenType.SEMICOLON) || is(ETokenType.COMMA)) {
				position++;
				continue;
			}
			root.addChild(parseStatement());
		}
		return root;
	}

	private MatlabActionAstNode parseStatement() throws MatlabActionParserException {
		IToken first = tokens.get(position);
		log.append("statement at line ").append(first.getLineNumber() + 1).append(": ").append(first.getText())
				.append('\n');
		if (first.getType() == ETokenType.IDENTIFIER && position + 1 < tokens.size()
				&& tokens.get(position + 1).getType() == ETokenType.COLON) {
			position += 2;
			log.append("  label ").append(first.getText()).append('\n');
			return new MatlabActionAstNode("LABEL", first.getText());
		}
		MatlabActionAstNode expression = parseExpression(1);
		if (is(ETokenType.EQ)) {
			position++;
			log.append("  assignment\n");
			expression = new MatlabActionAstNode("ASSIGNMENT", "=", expression, parseExpression(1));
		}
		if (position < tokens.size() && !is(ETokenType.SEMICOLON) && !is(ETokenType.COMMA)
				&& tokens.get(position).getLineNumber() == tokens.get(position - 1).getLineNumber()) {
			throw unexpected();
		}
		return expression;
	}

	private MatlabActionAstNode parseExpression(int minimumPrecedence) throws MatlabActionParserException {
		MatlabActionAstNode left = parseUnary();
		while (position < tokens.size()) {
			ETokenType operator = tokens.get(position).getType();
			String text = tokens.get(position).getText();
			int length = 1;
			if (operator == ETokenType.COMP && next(ETokenType.EQ)) {
				operator = ETokenType.NOTEQ;
				text = "~=";
				length = 2;
			} else if (operator == ETokenType.DOT && (next(ETokenType.MULT) || next(ETokenType.DIV)
					|| next(ETokenType.XOR))) {
				operator = tokens.get(position + 1).getType();
				text = "." + tokens.get(position + 1).getText();
				length = 2;
			}
			Integer precedence = PRECEDENCE.get(operator);
			if (precedence == null || precedence < minimumPrecedence) {
				break;
			}
			position += length;
			log.append("  operator ").append(text).append('\n');
			left = new MatlabActionAstNode("BINARY", text, left, parseExpression(precedence + 1));
		}
		return left;
	}

	private MatlabActionAstNode parseUnary() throws MatlabActionParserException {
		if (is(ETokenType.MINUS) || is(ETokenType.PLUS) || is(ETokenType.NOT) || is(ETokenType.COMP)) {
			String operator = tokens.get(position++).getText();
			return new MatlabActionAstNode("UNARY", operator, parseUnary());
		}
		return parsePostfix(parsePrimary());
	}

	private MatlabActionAstNode parsePrimary() throws MatlabActionParserException {
		if (position >= tokens.size()) {
			throw new MatlabActionParserException("Unexpected end of input");
		}
		IToken token = tokens.get(position);
		switch (token.getType()) {
		case IDENTIFIER:
			position++;
			return new MatlabActionAstNode("ID", token.getText());
		case INTEGER_LITERAL:
		case FLOATING_POINT_LITERAL:
		case BOOLEAN_LITERAL:
			position++;
			return new MatlabActionAstNode("NUMBER", token.getText());
		case STRING_LITERAL:
			position++;
			return new MatlabActionAstNode("STRING", token.getText());
		case LPAREN:
			position++;
			MatlabActionAstNode inner = parseExpression(1);
			expect(ETokenType.RPAREN);
			return inner;
		default:
			throw unexpected();
		}
	}

	private MatlabActionAstNode parsePostfix(MatlabActionAstNode node) throws MatlabActionParserException {
		while (is(ETokenType.LPAREN) || is(ETokenType.LBRACK) || is(ETokenType.DOT) && next(ETokenType.IDENTIFIER)) {
			if (is(ETokenType.DOT)) {
				position++;
				node = new MatlabActionAstNode("MEMBER", tokens.get(position++).getText(), node);
				continue;
			}
			ETokenType closing = is(ETokenType.LPAREN) ? ETokenType.RPAREN : ETokenType.RBRACK;
			position++;
			MatlabActionAstNode call = new MatlabActionAstNode("CALL", null, node);
			log.append("  call of ").append(node).append('\n');
			while (!is(closing)) {
				call.addChild(parseExpression(1));
				if (!is(closing)) {
					expect(ETokenType.COMMA);
				}
			}
			position++;
			node = call;
		}
		return node;
	}

	private void expect(ETokenType type) throws MatlabActionParserException {
		if (!is(type)) {
			throw unexpected();
		}
		position++;
	}

	private MatlabActionParserException unexpected() {
		if (position >= tokens.size()) {
			return new MatlabActionParserException("Unexpected end of input");
		}
		IToken token = tokens.get(position);
		return new MatlabActionParserException(
				"Unexpected token '" + token.getText() + "' at line " + (token.getLineNumber() + 1));
	}

	private boolean is(ETokenType type) {
		return position < tokens.size() && tokens.get(position).getType() == type;
	}

	private boolean next(ETokenType type) {
		return position + 1 < tokens.size() && tokens.get(position + 1).getType() == type;
	}
}
