package org.solmerio.lib.commons.xml;

/**
 * Processes the child elements of a certain type, see {@link XMLReader#processChildElements(IXMLElementProcessor)}.
 *
 * @param <E>
 *            the enumeration of the elements
 * @param <X>
 *            the exception thrown by the processor
 */
public interface IXMLElementProcessor<E extends Enum<E>, X extends Exception> {

	/** Returns the type of the elements processed. */
	E getTargetElement();

	/** Processes the current element, whose content the reader's accessors then refer to. */
	void process() throws X;
}
