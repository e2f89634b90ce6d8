// Stand-in for the check framework's evaluation of C preprocessor conditions (the maker's language engine is not served).
package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Evaluates the integer expression of an #if with the precedence of C; names and malformed input count as 0. */
/* package */ class ConditionEvaluator {

	/** Binary operators and their precedence. */
	private static final Map<ETokenType, Integer> PRECEDENCE = Map.ofEntries(Map.entry(ETokenType.OROR, 1),
			Map.entry(ETokenType.ANDAND, 2), Map.entry(ETokenType.OR, 3), Map.entry(ETokenType.XOR, 4),
			Map.entry(ETokenType.AND, 5), Map.entry(ETokenType.EQEQ, 6), Map.entry(ETokenType.NOTEQ, 6),
			Map.entry(ETokenType.LT, 7), Map.entry(ETokenType.GT, 7), Map.entry(ETokenType.LTEQ, 7),
			Map.entry(ETokenType.GTEQ, 7), Map.entry(ETokenType.LSHIFT, 8), Map.entry(ETokenType.RSHIFT, 8),
			Map.entry(ETokenType.PLUS, 9), Map.entry(ETokenType.MINUS, 9), Map.entry(ETokenType.MULT, 10),
			Map.entry(ETokenType.DIV, 10), Map.entry(ETokenType.MOD, 10));

	private final List<IToken> tokens;

	private int position = 0;

	/** Constructor. */
	ConditionEvaluator(List<IToken> tokens) {
		this.tokens = tokens;
	}

	/** Returns the value of the expression. */
	long evaluate() {
		try {
			return conditional();
		} catch (ArithmeticException | IndexOutOfBoundsException e) {
			return 0;
		}
	}

	private long conditional() {
		long condition = binary(1);
		if (peek() == ETokenType.QUESTION) {
			position++;
			long yes = conditional();
			if (peek() == ETokenType.COLON) {
				position++;
			}
			long no = conditional();
			return condition != 0 ? yes : no;
		}
		return condition;
	}

	private long binary(int minimumPrecedence) {
		long left = unary();
		while (true) {
			ETokenType operator = peek();
			int length = 1;
			if (operator == ETokenType.GT && position + 1 < tokens.size()
					&& tokens.get(position + 1).getType() == ETokenType.GT
					&& tokens.get(position + 1).getOffset() == tokens.get(position).getOffset() + 1) {
				operator = ETokenType.RSHIFT;
				length = 2;
			}
			Integer precedence = operator == null ? null : PRECEDENCE.get(operator);
			if (precedence == null || precedence < minimumPrecedence) {
				return left;
			}
			position += length;
			long right = binary(precedence + 1);
			left = apply(operator, left, right);
		}
	}

	private static long apply(ETokenType operator, long left, long right) {
		return switch (operator) {
		case OROR -> left != 0 || right != 0 ? 1 : 0;
		case ANDAND -> left != 0 && right != 0 ? 1 : 0;
		case OR -> left | right;
		case XOR -> left ^ right;
		case AND -> left & right;
		case EQEQ -> left == right ? 1 : 0;
		case NOTEQ -> left != right ? 1 : 0;
		case LT -> left < right ? 1 : 0;
		case GT -> left > right ? 1 : 0;
		case LTEQ -> left <= right ? 1 : 0;
		case GTEQ -> left >= right ? 1 : 0;
		case LSHIFT -> left << right;
		case RSHIFT -> left >> right;
		case PLUS -> left + right;
		case MINUS -> left - right;
		case MULT -> left * right;
		case DIV -> left / right;
		default -> left % right;
		};
	}

	private long unary() {
		ETokenType type = peek();
		if (type == null) {
			return 0;
		}
		IToken token = tokens.get(position++);
		switch (type) {
		case NOT:
			return unary() == 0 ? 1 : 0;
		case COMP:
			return ~unary();
		case MINUS:
			return -unary();
		case PLUS:
			return unary();
		case LPAREN:
			long value = conditional();
			if (peek() == ETokenType.RPAREN) {
				position++;
			}
			return value;
		case INTEGER_LITERAL:
			return parseInteger(token.getText());
		case CHARACTER_LITERAL:
			return token.getText().length() > 2 ? token.getText().charAt(1) : 0;
		case BOOLEAN_LITERAL:
			return token.getText().equals("true") ? 1 : 0;
		default:
			return 0;
		}
	}

	private static long parseInteger(String text) {
		String digits = text.toLowerCase(Locale.ROOT).replace("'", "").replaceAll("[ul]+$", "");
		try {
			if (digits.startsWith("0x")) {
				return Long.parseUnsignedLong(digits.substring(2), 16);
			}
			if (digits.startsWith("0b")) {
				return Long.parseUnsignedLong(digits.substring(2), 2);
			}
			if (digits.length() > 1 && digits.startsWith("0")) {
				return Long.parseUnsignedLong(digits.substring(1), 8);
			}
			return Long.parseUnsignedLong(digits);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private ETokenType peek() {
		return position < tokens.size() ? tokens.get(position).getType() : null;
	}
}
