package org.solmerio.lib.simulink.builder;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Parses the text format of Simulink models (.mdl) into {@link MDLSection}s. Each line holds a key followed by either
 * "{" (a section, closed by "}"), a quoted string (continued by further quoted strings on the following lines), an
 * array in brackets or a plain value up to the end of the line. Lines starting with "#" are comments.
 */
/* package */ class MDLParser {

	/** The text. */
	private final String text;

	/** The current position. */
	private int position = 0;

	/** Constructor. */
	private MDLParser(String text) {
		this.text = text;
	}

	/** Parses the text into a section named "root" holding the top-level sections. */
	/* package */ static MDLSection parse(String text) throws SimulinkModelBuildingException {
		return new MDLParser(text).parseAll();
	}

	/** Parses the whole text. */
	private MDLSection parseAll() throws SimulinkModelBuildingException {
		MDLSection root = new MDLSection("root");
		Deque<MDLSection> stack = new ArrayDeque<>();
		stack.push(root);
		while (true) {
			skipWhitespaceAndComments();
			if (position >= text.length()) {
				break;
			}
			char c = text.charAt(position);
			if (c == '}') {
				position++;
				if (stack.size() == 1) {
					throw new SimulinkModelBuildingException("Unbalanced '}' at offset " + position);
				}
				stack.pop();
				continue;
			}
			String key = readKey();
			if (key.isEmpty()) {
				throw new SimulinkModelBuildingException("Unexpected character '" + c + "' at offset " + position);
			}
			skipBlanks();
			if (position < text.length() && text.charAt(position) == '{') {
				position++;
				MDLSection section = new MDLSection(key);
				stack.peek().addSubSection(section);
				stack.push(section);
			} else {
				stack.peek().setParameter(key, readValue());
			}
		}
		if (stack.size() != 1) {
			throw new SimulinkModelBuildingException("Unclosed section " + stack.peek().getName());
		}
		return root;
	}

	/** Skips whitespace (including line breaks) and comment lines. */
	private void skipWhitespaceAndComments() {
		while (position < text.length()) {
			char c = text.charAt(position);
			if (Character.isWhitespace(c)) {
				position++;
			} else if (c == '#') {
				skipToEndOfLine();
			} else {
				break;
			}
		}
	}

	/** Skips spaces and tabs. */
	private void skipBlanks() {
		while (position < text.length() && (text.charAt(position) == ' ' || text.charAt(position) == '\t')) {
			position++;
		}
	}

	/** Moves behind the end of the current line. */
	private void skipToEndOfLine() {
		while (position < text.length() && text.charAt(position) != '\n') {
			position++;
		}
	}

	/** Reads a key: everything up to the next whitespace or brace. */
	private String readKey() {
		int start = position;
		while (position < text.length()) {
			char c = text.charAt(position);
			if (Character.isWhitespace(c) || c == '{' || c == '}') {
				break;
			}
			position++;
		}
		return text.substring(start, position);
	}

	/** Reads the value of a parameter. */
	private String readValue() throws SimulinkModelBuildingException {
		if (position >= text.length()) {
			return "";
		}
		char c = text.charAt(position);
		if (c == '"') {
			StringBuilder value = new StringBuilder();
			do {
				value.append(readQuotedString());
				int afterString = position;
				skipWhitespaceAndComments();
				if (position >= text.length() || text.charAt(position) != '"') {
					position = afterString;
					break;
				}
			} while (true);
			return value.toString();
		}
		if (c == '[') {
			int depth = 0;
			int start = position;
			while (position < text.length()) {
				char current = text.charAt(position++);
				if (current == '[') {
					depth++;
				} else if (current == ']' && --depth == 0) {
					return text.substring(start, position);
				}
			}
			throw new SimulinkModelBuildingException("Unclosed array at offset " + start);
		}
		int start = position;
		skipToEndOfLine();
		return text.substring(start, position).trim();
	}

	/** Reads a quoted string and resolves its escapes. */
	private String readQuotedString() throws SimulinkModelBuildingException {
		int start = position;
		position++;
		StringBuilder value = new StringBuilder();
		while (position < text.length()) {
			char c = text.charAt(position++);
			if (c == '"') {
				return value.toString();
			}
			if (c == '\\' && position < text.length()) {
				char escaped = text.charAt(position++);
				switch (escaped) {
				case 'n' -> value.append('\n');
				case 't' -> value.append('\t');
				case 'r' -> value.append('\r');
				default -> value.append(escaped);
				}
			} else {
				value.append(c);
			}
		}
		throw new SimulinkModelBuildingException("Unclosed string at offset " + start);
	}
}
