package org.solmerio.lib.commons.html;

import java.io.PrintWriter;

/**
 * Writes HTML (in XHTML syntax) to a {@link PrintWriter}. Text is escaped, raw strings are written as they are.
 * Unless line breaks are suppressed, a line break follows each tag.
 */
public class HTMLWriter {

	/** The writer written to. */
	private final PrintWriter writer;

	/** Whether no line breaks are added after tags. */
	private boolean suppressLineBreaks = false;

	/** Constructor. */
	public HTMLWriter(PrintWriter writer) {
		this.writer = writer;
	}

	/** Sets whether the line breaks after tags are suppressed, e.g. within preformatted text. */
	public void setSuppressLineBreaks(boolean suppressLineBreaks) {
		this.suppressLineBreaks = suppressLineBreaks;
	}

	/** Adds the HTML5 doctype. */
	public void addHTML5Doctype() {
		writer.print("<!DOCTYPE html>");
		addLineBreak();
	}

	/** Adds the standard header: the XML declaration and the XHTML doctype. */
	public void addStdHeader() {
		writer.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		addLineBreak();
		writer.print("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" "
				+ "\"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">");
		addLineBreak();
	}

	/**
	 * Opens the given element.
	 *
	 * @param attributes
	 *            alternating {@link EHTMLAttribute}s and their values
	 */
	public void openElement(EHTMLElement element, Object... attributes) {
		writeTag(element, attributes, ">");
	}

	/** Closes the given element. */
	public void closeElement(EHTMLElement element) {
		writer.print("</" + element.getName() + ">");
		addLineBreak();
	}

	/**
	 * Adds the given element without content.
	 *
	 * @param attributes
	 *            alternating {@link EHTMLAttribute}s and their values
	 */
	public void addClosedElement(EHTMLElement element, Object... attributes) {
		writeTag(element, attributes, " />");
	}

	/** Adds the given element with the given (escaped) text as content. */
	public void addClosedTextElement(EHTMLElement element, String text) {
		writer.print("<" + element.getName() + ">");
		addText(text);
		closeElement(element);
	}

	/** Adds the given text, escaped. */
	public void addText(String text) {
		writer.print(escape(text));
	}

	/** Adds the given string as it is. */
	public void addRawString(String string) {
		writer.print(string);
	}

	/** Adds a line break, even if line breaks are suppressed. */
	public void addRawNewLine() {
		writer.print("\n");
	}

	/** Flushes and closes the underlying writer. */
	public void close() {
		writer.close();
	}

	private void writeTag(EHTMLElement element, Object[] attributes, String end) {
		StringBuilder tag = new StringBuilder("<").append(element.getName());
		for (int i = 0; i < attributes.length; i += 2) {
			tag.append(' ').append(((EHTMLAttribute) attributes[i]).getName()).append("=\"")
					.append(escape(String.valueOf(attributes[i + 1]))).append('"');
		}
		writer.print(tag.append(end));
		addLineBreak();
	}

	private void addLineBreak() {
		if (!suppressLineBreaks) {
			writer.print("\n");
		}
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
