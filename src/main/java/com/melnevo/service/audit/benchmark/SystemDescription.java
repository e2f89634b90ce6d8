package com.melnevo.service.audit.benchmark;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Description of an audited system, read from its description file by {@link SystemDescriptionReader}. */
public class SystemDescription {

	/** The file the description was read from. */
	private final File descriptionFile;

	/** The name of the system. */
	private final String name;

	/** The company owning the system. */
	private final String company;

	/** The main language. */
	private final ELanguage language;

	/** The version. */
	private final String version;

	/** The date of the version. */
	private final Date date;

	/** The domain. */
	private final String domain;

	/** The tags by name. */
	private final Map<String, String> tags = new LinkedHashMap<>();

	/** The CQR parameter lines. */
	private final List<String> cqrLines = new ArrayList<>();

	/** Constructor. */
	public SystemDescription(File descriptionFile, String name, String company, ELanguage language, String version,
			Date date, String domain) {
		this.descriptionFile = descriptionFile;
		this.name = name;
		this.company = company;
		this.language = language;
		this.version = version;
		this.date = date;
		this.domain = domain;
	}

	/** Adds a tag. */
	public void addTag(String name, String value) {
		tags.put(name, value);
	}

	/** Adds a CQR parameter line. */
	public void addCqrLine(String line) {
		cqrLines.add(line);
	}

	/** Returns the file the description was read from. */
	public File getDescriptionFile() {
		return descriptionFile;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the company. */
	public String getCompany() {
		return company;
	}

	/** Returns the language. */
	public ELanguage getLanguage() {
		return language;
	}

	/** Returns the version. */
	public String getVersion() {
		return version;
	}

	/** Returns the date of the version. */
	public Date getDate() {
		return date;
	}

	/** Returns the domain. */
	public String getDomain() {
		return domain;
	}

	/** Returns the tags by name. */
	public Map<String, String> getTags() {
		return tags;
	}

	/** Returns the CQR parameter lines. */
	public List<String> getCqrLines() {
		return cqrLines;
	}
}
