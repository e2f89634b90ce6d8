package com.melnevo.index.audit.analysis.copyrightlicense;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** The copyright or license comment of a file and the license type recognized in it. Ordered by path. */
@ExportToTypeScript
@IndexValueClass
public class LicenseInfoElement implements Serializable, Comparable<LicenseInfoElement> {

	/** Serialization id. */
	private static final long serialVersionUID = 1;

	/** The order of elements. */
	private static final Comparator<LicenseInfoElement> ORDER = Comparator
			.comparing(LicenseInfoElement::getUniformPath).thenComparing(LicenseInfoElement::getLicenseType)
			.thenComparing(LicenseInfoElement::getComment);

	/** The uniform path of the file. */
	@JsonProperty("uniformPath")
	private final String uniformPath;

	/** The copyright or license comment. */
	@JsonProperty("comment")
	private final String comment;

	/** The recognized license type. */
	@JsonProperty("licenseType")
	private final ELicenseType licenseType;

	/** Constructor. */
	@JsonCreator
	public LicenseInfoElement(@JsonProperty("uniformPath") String uniformPath,
			@JsonProperty("comment") String comment, @JsonProperty("licenseType") ELicenseType licenseType) {
		this.uniformPath = uniformPath;
		this.comment = comment == null ? "" : comment;
		this.licenseType = licenseType == null ? ELicenseType.UNDEFINED : licenseType;
	}

	/** Returns the uniform path of the file. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the comment. */
	public String getComment() {
		return comment;
	}

	/** Returns the license type. */
	public ELicenseType getLicenseType() {
		return licenseType;
	}

	@Override
	public int compareTo(LicenseInfoElement other) {
		return ORDER.compare(this, other);
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof LicenseInfoElement that)) {
			return false;
		}
		return Objects.equals(uniformPath, that.uniformPath) && Objects.equals(comment, that.comment)
				&& licenseType == that.licenseType;
	}

	@Override
	public int hashCode() {
		return Objects.hash(uniformPath, comment, licenseType);
	}
}
