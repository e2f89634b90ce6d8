/*
 * Parses a system description XML file into a SystemDescription object. read() parses first, then
 * takes name, company, language, version, date and domain from attributes. It then lets
 * TagProcessor add a name/value tag for each TAG element, and finally adds the non-blank lines of
 * the CQR_PARAMS text. Attribute names are resolved through a lowercase resolver over
 * ESystemDescriptionAttribute.
 */
package com.melnevo.service.audit.benchmark;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.solmerio.engine.commons.util.CommonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.xml.IXMLElementProcessor;
import org.solmerio.lib.commons.xml.LowercaseResolver;
import org.solmerio.lib.commons.xml.XMLReader;
import org.xml.sax.SAXException;

/** Reads auditing system descriptions from an XML file. */
public class SystemDescriptionReader extends
		XMLReader<ESystemDescriptionElement, ESystemDescriptionAttribute, SolmeRioException> {

	/** The name of the XSD file. */
	private static final String SCHEMA_FILE_NAME = "system.xsd";

	/** The system description file. */
	private final File descriptionFile;

	/** Create XMLReader for system description file. */
	public SystemDescriptionReader(File file) throws IOException {
		super(file, new LowercaseResolver(ESystemDescriptionAttribute.class));
		// The schema is loaded as a resource relative to SystemDescription, so system.xsd must sit
		// in that class's package.
		setSchema(SystemDescription.class.getResource(SCHEMA_FILE_NAME));
		descriptionFile = file;
	}

	/** Reads the system description file and returns it. */
	public SystemDescription read() throws SolmeRioException {
		try {
			// Parsing must come before any attribute or child access, because those read the
			// parsed document. Parser and I/O failures are wrapped in SolmeRioException.
			parseFile();
		} catch (SAXException | IOException e) {
			throw new SolmeRioException(e);
		}

		String name = getStringAttribute(ESystemDescriptionAttribute.NAME);
		String company = getStringAttribute(ESystemDescriptionAttribute.COMPANY);
		// readSystemLanguage throws for an unknown language, so a description is never built with
		// a null language.
		ELanguage language = readSystemLanguage();
		String version = getStringAttribute(ESystemDescriptionAttribute.VERSION);
		Date date = readSystemDate();
		String domain = getStringAttribute(ESystemDescriptionAttribute.DOMAIN);

		SystemDescription systemDescription = new SystemDescription(descriptionFile, name, company, language,
				version, date, domain);
		// Tags are added after construction, so the description already exists when TagProcessor
		// writes into it.
		processChildElements(new TagProcessor(systemDescription));

		readCqrLines(systemDescription);
		return systemDescription;
	}

	/** Reads the language of the system. */
	private ELanguage readSystemLanguage() throws SolmeRioException {
		// The null default makes an unknown or absent value detectable, and matching ignores case.
		// The error message quotes the raw attribute text.
		ELanguage language = getEnumAttributeIgnoreCase(ESystemDescriptionAttribute.LANGUAGE, ELanguage.class, null);
		if (language == null) {
			throw new SolmeRioException("Unknown language: " + getStringAttribute(ESystemDescriptionAttribute.LANGUAGE));
		}
		return language;
	}

	/** Reads the date of the system. */
	private Date readSystemDate() throws SolmeRioException {
		String dateString = getStringAttribute(ESystemDescriptionAttribute.DATE);
		// The date text must have the form year-month-day, with four, two and two digits.
		return CommonUtils.parseDate(dateString, "yyyy-MM-dd");
	}

	/** Adds the non-empty, trimmed CQR parameter lines to the description. */
	private void readCqrLines(SystemDescription systemDescription) {
		String cqrParams = getChildText(ESystemDescriptionElement.CQR_PARAMS);
		// For example, the text "  a \n\n  b " yields the lines "a" and "b". Blank lines are
		// dropped after trimming.
		for (String line : StringUtils.splitLinesAsList(cqrParams)) {
			line = line.trim();
			if (!line.isEmpty()) {
				systemDescription.addCqrLine(line);
			}
		}
	}

	/** XML element processor for tags. */
	private class TagProcessor implements IXMLElementProcessor<ESystemDescriptionElement, SolmeRioException> {

		/** The system description to read into. */
		private final SystemDescription systemDescription;

		/** Constructor. */
		private TagProcessor(SystemDescription systemDescription) {
			this.systemDescription = systemDescription;
		}

		/** {@inheritDoc} */
		@Override
		public ESystemDescriptionElement getTargetElement() {
			return ESystemDescriptionElement.TAG;
		}

		/** {@inheritDoc} */
		@Override
		public void process() {
			// Reads NAME and VALUE through the enclosing reader each time a TAG element is
			// processed.
			systemDescription.addTag(getStringAttribute(ESystemDescriptionAttribute.NAME),
					getStringAttribute(ESystemDescriptionAttribute.VALUE));
		}
	}
}
