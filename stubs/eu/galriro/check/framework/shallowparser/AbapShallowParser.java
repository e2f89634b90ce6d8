// Stand-in for the check framework's shallow parsers (maker's engine, not served): entity trees of ABAP from its statements.
package eu.galriro.check.framework.shallowparser;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Builds shallow entity trees of ABAP from its statements (which end with a period): classes from CLASS to ENDCLASS,
 * methods from METHOD, FORM, FUNCTION or MODULE to their END statement, and the statements between. A block without
 * its END statement is marked incomplete.
 */
/* package */ class AbapShallowParser implements IShallowParser {

	/** The statements that open a method, compared as lower case text. */
	private static final Set<String> METHOD_KEYWORDS = Set.of("method", "form", "function", "module");

	/** The words that end a class statement that opens no block, compared as lower case text. */
	private static final Set<String> BLOCKLESS_CLASS_WORDS = Set.of("deferred", "load");

	private List<IToken> tokens;

	private int position;

	@Override
	public List<ShallowEntity> parseTopLevel(List<IToken> tokens) {
		this.tokens = tokens;
		this.position = 0;
		List<ShallowEntity> result = new ArrayList<>();
		parseStatements(null, null, result);
		for (ShallowEntity entity : result) {
			entity.setTopLevelEntities(result);
		}
		return result;
	}

	/** Parses statements into the parent (or the top level) until the given END statement, which is consumed. */
	private void parseStatements(ShallowEntity parent, String end, List<ShallowEntity> topLevel) {
		while (skipComments()) {
			int start = position;
			String keyword = tokens.get(start).getText().toLowerCase(Locale.ROOT);
			skipStatement();
			if (keyword.equals(end)) {
				parent.setEndTokenIndex(position);
				return;
			}
			ShallowEntity entity;
			if (METHOD_KEYWORDS.contains(keyword) || keyword.equals("class") && !isBlocklessClass(start)) {
				boolean method = !keyword.equals("class");
				entity = new ShallowEntity(method ? EShallowEntityType.METHOD : EShallowEntityType.TYPE, keyword,
						readName(start + 1), tokens, start);
				entity.setEndTokenIndex(position);
				parseStatements(entity, "end" + keyword, null);
			} else {
				entity = new ShallowEntity(EShallowEntityType.STATEMENT, keyword, null, tokens, start);
				entity.setEndTokenIndex(position);
			}
			if (parent == null) {
				topLevel.add(entity);
			} else {
				parent.addChild(entity);
			}
		}
		if (parent != null) {
			parent.setEndTokenIndex(tokens.size());
			parent.setIncomplete();
		}
	}

	/** Moves past comments; returns whether a token follows. */
	private boolean skipComments() {
		while (position < tokens.size() && tokens.get(position).getType().getTokenClass() == ETokenClass.COMMENT) {
			position++;
		}
		return position < tokens.size();
	}

	/** Moves past the statement at the position, up to and including its period. */
	private void skipStatement() {
		while (position < tokens.size() && tokens.get(position++).getType() != ETokenType.DOT) {
			// the period ends the statement
		}
	}

	/** Returns the name that starts at the index: the texts of the adjacent tokens, e.g. "lif_a~run". */
	private String readName(int index) {
		StringBuilder name = new StringBuilder();
		for (int i = index; i < position && tokens.get(i).getType() != ETokenType.DOT; i++) {
			if (i > index && tokens.get(i).getOffset() != tokens.get(i - 1).getEndOffset() + 1) {
				break;
			}
			name.append(tokens.get(i).getText());
		}
		return name.toString();
	}

	/** Returns whether the class statement that starts at the index opens no block (DEFERRED or LOAD). */
	private boolean isBlocklessClass(int start) {
		for (int i = start; i < position; i++) {
			if (BLOCKLESS_CLASS_WORDS.contains(tokens.get(i).getText().toLowerCase(Locale.ROOT))) {
				return true;
			}
		}
		return false;
	}
}
