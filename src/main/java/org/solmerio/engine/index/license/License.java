package org.solmerio.engine.index.license;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;

import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.model.ERequirementsManagementTool;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.js_export.ExportAsType;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A license for MelneVo.
 */
public class License {

	/**
	 * The public key (X.509) used to validate the license signature.
	 */
	private static final String PUBLIC_KEY = "308201B83082012C06072A8648CE3804013082011F0281810"
			+ "0FD7F53811D75122952DF4A9C2EECE4E7F611B7523CEF4400C31E3F80B65126"
			+ "69455D402251FB593D8D58FABFC5F5BA30F6CB9B556CD7813B801D346FF266"
			+ "60B76B9950A5A49F9FE8047B1022C24FBBA9D7FEB7C61BF83B57E7C6A8A6150"
			+ "F04FB83F6D3C51EC3023554135A169132F675F3AE2B61D72AEFF22203199DD1"
			+ "4801C70215009760508F15230BCCB292B982A2EB840BF0581CF502818100F7E"
			+ "1A085D69B3DDECBBCAB5C36B857B97994AFBBFA3AEA82F9574C0B3D07826751"
			+ "59578EBAD4594FE67107108180B449167123E84C281613B7CF09328CC8A6E"
			+ "13C167A8B547C8D28E0A3AE1E2BB3A675916EA37F0BFA213562F1FB627A0124"
			+ "3BCCA4F1BEA8519089A883DFE15AE59F06928B665E807B552564014C3BFECF4"
			+ "92A03818500028181" + "00DA2A3FB8A662DDBC152A8B0E7608C1C8D5C61CF739EFD5767AD1CA500A7B5D"
			+ "B6AE44244AA3D152AFFDBE20731758BB38D3780A78B317C0EBC3D442ED61E0A1"
			+ "BFAB7AC34431D4B7822F32F40E64DB8F6744B09C72B82A127494DA1C0A8D349"
			+ "CC882F203CE634CB52C5193639D3FF1E96CD092DC73ABA07D088FFC8D0BB0FE"
			+ "F39F";

	/**
	 * If this environment variable is set, the license will have its licensee
	 * overwritten with this value by {@link #loadEnvironmentVariableOverwrites()}.
	 */
	@VisibleForTesting
	/* package */ static final String LICENSEE_OVERWRITE_ENV_VAR_NAME = "TS_LICENSE_LICENSEE";

	/**
	 * If this environment variable is set, the license will have its validity
	 * overwritten to this date by {@link #loadEnvironmentVariableOverwrites()},
	 * if it is sooner than the validity of the license.
	 */
	@VisibleForTesting
	/* package */ static final String VALIDITY_OVERWRITE_ENV_VAR_NAME = "TS_LICENSE_VALID_UNTIL";

	/**
	 * If this environment variable is set and holds a number, the amount of
	 * users will be set by {@link #loadEnvironmentVariableOverwrites()} to the
	 * minimum of this value and the value of the license.
	 */
	@VisibleForTesting
	/* package */ static final String USER_COUNT_OVERWRITE_ENV_VAR_NAME = "TS_LICENSE_USERS";

	/**
	 * If this environment variable is set and holds a number, it overwrites the
	 * default amount of days before expiration from which on the license counts
	 * as expiring soon.
	 */
	private static final String EXPIRATION_WARN_DAYS_ENV_VAR_NAME = "TS_LICENSE_EXPIRATION_WARN_DAYS";

	private static final Period EXPIRATION_PERIOD;

	static {
		// Read once when the class loads, so later changes to the variable are not seen. An unset
		// or non-numeric value gives 30 days. A negative number moves the warning window past
		// validTo.
		EXPIRATION_PERIOD = Period.ofDays(loadEnvIntOrDefault(System::getenv, EXPIRATION_WARN_DAYS_ENV_VAR_NAME, 30));
	}

	/** Format for reading/writing licenses. */
	private static final String LICENSE_DATE_FORMAT = "dd.MM.yyyy";

	/** Key for {@link #validFrom}. */
	private static final String VALID_FROM_KEY = "validFrom";

	/** Key for {@link #validTo}. */
	private static final String VALID_TO_KEY = "validTo";

	/** Key for {@link #licensee}. */
	private static final String LICENSEE_KEY = "licensee";

	/** Key for {@link #numUsers}. */
	private static final String NUM_USERS_KEY = "num-users";

	/** Key for {@link #languages}. */
	private static final String LANGUAGES_KEY = "languages";

	/** Key for {@link #repositoryConnectors}. */
	private static final String REPOSITORY_CONNECTORS_KEY = "repository-connectors";

	/** Key for {@link #issueTrackers}. */
	private static final String ISSUE_TRACKERS_KEY = "issue-trackers";

	/** Key for {@link #requirementsManagementTools}. */
	private static final String REQUIREMENTS_MANAGEMENT_TOOLS_KEY = "requirements-management-tools";

	/** Key for {@link #ldap}. */
	private static final String LDAP_KEY = "ldap";

	/** Key for {@link #audit}. */
	private static final String AUDIT_KEY = "audit";

	/** Key for {@link #taintAnalysis}. */
	private static final String TAINT_ANALYSIS_KEY = "taint-analysis";

	/** Key for {@link #licenseVersion}. */
	private static final String LICENSE_VERSION_KEY = "version";

	/** Key for {@link #signature}. */
	private static final String SIGNATURE_KEY = "signature";

	/** The licensee. */
	@JsonProperty("licensee")
	private String licensee;

	/** The license version */
	@JsonProperty("licenseVersion")
	private final int licenseVersion;

	/** The "valid from" date. */
	@JsonProperty("validFrom")
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = LICENSE_DATE_FORMAT)
	private final @ExportAsType("string") LocalDate validFrom;

	/** The "valid to" date. */
	@JsonProperty("validTo")
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = LICENSE_DATE_FORMAT)
	private @ExportAsType("string") LocalDate validTo;

	/**
	 * Number of named users that can use this MelneVo.
	 */
	@JsonProperty("numUsers")
	private int numUsers;

	/** The licensed languages. */
	@JsonProperty("languages")
	private final @ExportAsType("{features: string[], featuresAsString: string}") LicensedFeatureCollection<ELanguage> languages;

	/** The licensed repository connectors */
	@JsonProperty("repositoryConnectors")
	private final @ExportAsType("{features: string[], featuresAsString: string}") LicensedFeatureCollection<ERepositoryConnector> repositoryConnectors;

	/** The licensed issue trackers */
	@JsonProperty("issueTrackers")
	private final @ExportAsType("{features: string[], featuresAsString: string}") LicensedFeatureCollection<EIssueTracker> issueTrackers;

	/** The licensed requirements management tools */
	@JsonProperty("requirementsManagementTools")
	private final @ExportAsType("{features: string[], featuresAsString: string}") LicensedFeatureCollection<ERequirementsManagementTool> requirementsManagementTools;

	/** Whether to allow the LDAP login provider. */
	@JsonProperty("ldap")
	private final boolean ldap;

	/** Whether to allow the audit feature. */
	@JsonProperty("audit")
	private final boolean audit;

	/** Whether to allow the taint analysis feature. */
	@JsonProperty("taintAnalysis")
	private final boolean taintAnalysis;

	/**
	 * The signature of the license. If {@link #signature} is <code>null</code>
	 * the license is unsigned.
	 */
	@JsonIgnore
	private byte[] signature;

	/**
	 * Use this to validate the signature; mustn't be serialized as it
	 * represents the signed properties.
	 */
	@JsonIgnore
	private final Properties rawSignedProperties;

	/**
	 * Construct license.
	 */
	public License(String licensee, LocalDate validFrom, LocalDate validTo, int numUsers,
			LicensedFeatureCollection<ELanguage> languages,
			LicensedFeatureCollection<ERepositoryConnector> repositoryConnectors,
			LicensedFeatureCollection<EIssueTracker> issueTrackers,
			LicensedFeatureCollection<ERequirementsManagementTool> requirementsManagementTools, boolean ldap,
			boolean audit, boolean taintAnalysis, int licenseVersion, byte[] signature) {
		// Raw signed properties are null here, so such a license can be written or signed but not
		// verified.
		this(licensee, validFrom, validTo, numUsers, languages, repositoryConnectors, issueTrackers,
				requirementsManagementTools, ldap, audit, taintAnalysis, licenseVersion, signature, null);
	}

	/**
	 * Store raw properties for later signature validation.
	 */
	private License(String licensee, LocalDate validFrom, LocalDate validTo, int numUsers,
			LicensedFeatureCollection<ELanguage> languages,
			LicensedFeatureCollection<ERepositoryConnector> repositoryConnectors,
			LicensedFeatureCollection<EIssueTracker> issueTrackers,
			LicensedFeatureCollection<ERequirementsManagementTool> requirementsManagementTools, boolean ldap,
			boolean audit, boolean taintAnalysis, int licenseVersion, byte[] signature, Properties rawSignedProperties) {
		this.licensee = licensee;
		this.validFrom = validFrom;
		this.validTo = validTo;
		this.numUsers = numUsers;
		this.languages = languages;
		this.repositoryConnectors = repositoryConnectors;
		this.issueTrackers = issueTrackers;
		this.requirementsManagementTools = requirementsManagementTools;
		this.ldap = ldap;
		this.audit = audit;
		this.taintAnalysis = taintAnalysis;
		this.licenseVersion = licenseVersion;
		this.signature = signature;
		this.rawSignedProperties = rawSignedProperties;
	}

	/**
	 * Extract property. Throws exception if no such property exists.
	 */
	private static String getStringProperty(Properties properties, String key) throws LicenseException {
		// Uses get rather than getProperty, so a non-String value is reported as invalid instead
		// of as missing.
		Object value = properties.get(key);
		if (value == null) {
			throw new LicenseException("Missing property: " + key);
		} else if (!(value instanceof String)) {
			throw new LicenseException("Invalid property value for key " + key + ": " + value);
		}
		return (String) value;
	}

	/**
	 * Extract property and parse as date. Throws exception if no such property
	 * exists.
	 */
	private static LocalDate getDateProperty(Properties properties, String key) throws LicenseException {
		String stringValue = getStringProperty(properties, key);
		try {
			// Parses ISO yyyy-MM-dd, matching LocalDate.toString() in getAsProperties.
			// LICENSE_DATE_FORMAT applies only to JSON.
			return LocalDate.parse(stringValue);
		} catch (DateTimeParseException e) {
			throw new LicenseException("Invalid date property value for key " + key + ": " + stringValue, e);
		}
	}

	/**
	 * Extract property and parse as int. Throws exception if no such property
	 * exists.
	 */
	private static int getIntProperty(Properties properties, String key) throws LicenseException {
		String stringValue = getStringProperty(properties, key);
		try {
			return Integer.parseInt(stringValue);
		} catch (NumberFormatException e) {
			throw new LicenseException("Invalid int property value for key " + key + ": " + stringValue, e);
		}
	}

	/**
	 * Read license from input stream.
	 */
	public static License read(InputStream inputStream) throws IOException, LicenseException {
		return read(inputStream, new ArrayList<>());
	}

	/**
	 * Read license from input stream.
	 */
	public static License read(InputStream inputStream, List<String> errors) throws IOException, LicenseException {
		Properties properties = new Properties();
		properties.load(inputStream);

		String licensee = getStringProperty(properties, LICENSEE_KEY);
		LocalDate validFrom = getDateProperty(properties, VALID_FROM_KEY);
		LocalDate validTo = getDateProperty(properties, VALID_TO_KEY);

		int licenseVersion = getIntProperty(properties, LICENSE_VERSION_KEY);
		int numUsers = getIntProperty(properties, NUM_USERS_KEY);

		LicensedFeatureCollection<ELanguage> languages = null;
		LicensedFeatureCollection<ERepositoryConnector> repositoryConnectors = null;
		LicensedFeatureCollection<EIssueTracker> issueTrackers = null;
		LicensedFeatureCollection<ERequirementsManagementTool> requirementsManagementTools = null;
		boolean ldap = false;
		boolean audit = false;
		boolean taintAnalysis = false;
		// Only version 1 carries feature sets and flags. Other versions leave the collections null
		// and the flags false, and getAsProperties checks the same version before touching them.
		if (licenseVersion == 1) {
			String languagesAsString = properties.get(LANGUAGES_KEY).toString();
			languages = new LicensedFeatureCollection<>("Language", languagesAsString, ELanguage.class, errors);
			String repoConnectorsAsString = properties.get(REPOSITORY_CONNECTORS_KEY).toString();
			repositoryConnectors = new LicensedFeatureCollection<>("Repository connector", repoConnectorsAsString,
					ERepositoryConnector.class, errors);
			String issueTrackersAsString = properties.get(ISSUE_TRACKERS_KEY).toString();
			issueTrackers = new LicensedFeatureCollection<>("Issue tracker", issueTrackersAsString, EIssueTracker.class,
					errors);
			// This key is optional, and a missing one yields an empty collection.
			String requirementsManagementToolsAsString = getRequirementsManagementToolsAsString(properties);
			requirementsManagementTools = new LicensedFeatureCollection<>("Requirements management tool",
					requirementsManagementToolsAsString, ERequirementsManagementTool.class, errors);
			// parseBoolean(null) is false, so a missing ldap, audit or taint-analysis key means
			// the feature is disabled.
			ldap = Boolean.parseBoolean(properties.getProperty(LDAP_KEY));
			audit = Boolean.parseBoolean(properties.getProperty(AUDIT_KEY));
			taintAnalysis = Boolean.parseBoolean(properties.getProperty(TAINT_ANALYSIS_KEY));
		}
		// A signature is required; a file without one is rejected here by getStringProperty.
		byte[] signature = getSignatureFromProperties(properties);

		// Keeps every key from the file, including ones this class does not model, so they are
		// covered by the signature too. Only the signature itself is left out.
		Properties rawSignedProperties = new Properties();
		rawSignedProperties.putAll(properties);
		rawSignedProperties.remove(SIGNATURE_KEY);

		return new License(licensee, validFrom, validTo, numUsers, languages, repositoryConnectors, issueTrackers,
				requirementsManagementTools, ldap, audit, taintAnalysis, licenseVersion, signature, rawSignedProperties);
	}

	/** Extract requirements management tools as string. */
	private static String getRequirementsManagementToolsAsString(Properties properties) {
		Object property = properties.get(REQUIREMENTS_MANAGEMENT_TOOLS_KEY);
		if (property == null) {
			// default to an empty list
			return "";
		}
		return property.toString().trim();
	}

	/** Extract signature from properties. */
	private static byte[] getSignatureFromProperties(Properties properties) throws LicenseException {
		String stringValue = getStringProperty(properties, SIGNATURE_KEY);
		try {
			return StringUtils.decodeFromHex(stringValue);
		} catch (NumberFormatException e) {
			throw new LicenseException("Invalid signature in properties: " + stringValue, e);
		}
	}

	/**
	 * Write license to output stream.
	 */
	public void write(OutputStream outputStream) throws IOException {

		Properties properties = getAsProperties(true);

		properties.store(outputStream, null);
	}

	/**
	 * Return license as properties. Signature is optional.
	 */
	private Properties getAsProperties(boolean includeSignature) {
		Properties properties = new Properties();
		properties.put(LICENSE_VERSION_KEY, String.valueOf(licenseVersion));
		properties.put(LICENSEE_KEY, licensee);
		properties.put(VALID_FROM_KEY, validFrom.toString());
		properties.put(VALID_TO_KEY, validTo.toString());
		properties.put(NUM_USERS_KEY, String.valueOf(numUsers));
		if (licenseVersion == 1) {
			properties.put(LANGUAGES_KEY, languages.getFeaturesAsString());
			properties.put(REPOSITORY_CONNECTORS_KEY, repositoryConnectors.getFeaturesAsString());
			properties.put(ISSUE_TRACKERS_KEY, issueTrackers.getFeaturesAsString());
			properties.put(LDAP_KEY, String.valueOf(ldap));
			// Written only when true. A missing key reads back as false, so the value survives a
			// round trip and a license without the feature produces the same content as one that
			// never had the key.
			if (audit) {
				properties.put(AUDIT_KEY, String.valueOf(audit));
			}
			if (taintAnalysis) {
				properties.put(TAINT_ANALYSIS_KEY, String.valueOf(taintAnalysis));
			}
			String requirementsManagementToolsFeaturesAsString = requirementsManagementTools.getFeaturesAsString();
			// Omitted when empty, which matches read() defaulting a missing key to an empty
			// string.
			if (!StringUtils.isEmpty(requirementsManagementToolsFeaturesAsString)) {
				properties.put(REQUIREMENTS_MANAGEMENT_TOOLS_KEY, requirementsManagementToolsFeaturesAsString);
			}
		}
		// Callers pass false when building signing content and the info string. A signature must
		// never be part of the content it signs.
		if (signature != null && includeSignature) {
			properties.put(SIGNATURE_KEY, getSignatureString());
		}

		return properties;
	}

	/**
	 * Get string representation of signature.
	 */
	public String getSignatureString() {
		return StringUtils.encodeAsHex(signature);
	}

	/**
	 * Get string representation of license.
	 */
	public String getInfoString() {

		Properties properties = getAsProperties(false);

		StringBuilder result = new StringBuilder();
		for (Object key : properties.keySet()) {
			if (SIGNATURE_KEY.equals(key)) {
				continue;
			}
			// Key order follows the Hashtable and is not sorted, unlike the signing serialization.
			result.append(key.toString()).append(" = ").append(properties.get(key).toString());
			result.append(StringUtils.LINE_SEPARATOR);
		}
		return result.toString();
	}

	/**
	 * Get licensee.
	 */
	public String getLicensee() {
		return licensee;
	}

	/**
	 * Returns true if the license expires within {@link #EXPIRATION_PERIOD}.
	 */
	@JsonGetter("expiresSoon")
	public boolean getExpiresSoon() {
		LocalDate today = DateTimeUtils.withClock(LocalDate::now);
		// The comparison is strict. With 30 days, it is true from 29 days before validTo onward
		// and false at exactly 30 days before.
		return today.isAfter(validTo.minus(EXPIRATION_PERIOD));
	}

	/**
	 * Returns true if the license is currently expired
	 */
	@JsonGetter("expired")
	public boolean getExpired() {
		// validTo itself still counts as valid; the license is expired only from the following
		// day.
		return DateTimeUtils.withClock(LocalDate::now).isAfter(validTo);
	}

	/**
	 * Returns the number of days left before the license expires
	 */
	public long daysLeft() {
		LocalDate today = DateTimeUtils.withClock(LocalDate::now);
		// Returns 0 on the last valid day and negative values once expired.
		return ChronoUnit.DAYS.between(today, validTo);
	}

	/**
	 * Gets the start date of the license.
	 */
	public LocalDate getValidFrom() {
		return validFrom;
	}

	/**
	 * Gets the end date of the license.
	 */
	public LocalDate getValidTo() {
		return validTo;
	}

	/**
	 * Get number of users.
	 */
	public int getNumUsers() {
		return numUsers;
	}

	/** Returns whether the license includes the audit features. */
	public boolean isAudit() {
		return audit;
	}

	/**
	 * Sets the signature of the license.
	 */
	public void setSignature(byte[] signature) {
		// Copied so that later changes to the caller's array do not alter the stored signature. A
		// null argument throws a NullPointerException.
		this.signature = signature.clone();
	}

	/**
	 * Returns the encoded properties, which are used for calculating the
	 * signature.
	 */
	public byte[] getContentForSigning() {
		Properties properties = getAsProperties(false);

		return serializePropertiesForSignature(properties);
	}

	/**
	 * Helper method for serializing properties into byte array for the use in
	 * signature generation.
	 */
	private static byte[] serializePropertiesForSignature(Properties properties) {
		// The signer (via getContentForSigning) and the verifier must produce identical bytes.
		// Changing the "key=value" form, the separator or the sort invalidates every existing
		// signature.
		List<String> lines = new ArrayList<String>();

		for (Map.Entry<Object, Object> entry : properties.entrySet()) {
			lines.add(entry.getKey() + "=" + entry.getValue());
		}
		// Properties is a Hashtable with no defined iteration order, so sorting makes the output
		// deterministic. Example: {num-users=5, licensee=X} becomes "licensee=X;num-users=5".
		Collections.sort(lines);
		return StringUtils.stringToBytes(StringUtils.concat(lines, ";"));
	}

	/**
	 * Validate signature using default public key.
	 */
	public boolean verifySignature() throws LicenseException {
		// The key is decoded from hex on every call.
		return verifySignature(StringUtils.decodeFromHex(PUBLIC_KEY));
	}

	/**
	 * Validate signature using the provided public key.
	 */
	public boolean verifySignature(byte[] publicKey) throws LicenseException {
		// Only licenses built by read() carry raw properties. An instance from the public
		// constructor fails this assertion even after setSignature().
		CCSMAssert.isNotNull(signature, "No signature set for verification");
		CCSMAssert.isNotNull(rawSignedProperties, "Raw license properties needed for signature verification");
		try {
			X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(publicKey);
			PublicKey pubKey = LicenseUtil.createKeyFactory().generatePublic(pubKeySpec);
			Signature sig = LicenseUtil.createSignature();
			sig.initVerify(pubKey);
			// Verification runs over the properties exactly as read from the file, not over the
			// current fields. Environment overwrites and feature re-serialization therefore do not
			// affect the result.
			sig.update(serializePropertiesForSignature(rawSignedProperties));
			// A mismatch returns false. Only a malformed key, an unavailable algorithm or a
			// malformed signature ends up as a LicenseException.
			return sig.verify(signature);
		} catch (NoSuchAlgorithmException | InvalidKeySpecException | InvalidKeyException | SignatureException e) {
			throw new LicenseException("Error verifying license signature: " + e.getMessage(), e);
		}
	}

	/**
	 * Loads environment variables and overwrites license values with these, if they are set.
	 */
	public void loadEnvironmentVariableOverwrites() {
		loadEnvironmentVariableOverwrites(System::getenv);
	}

	/**
	 * Loads environment variables and overwrites license values with these, if they are set.
	 */
	@VisibleForTesting
	/* package */ void loadEnvironmentVariableOverwrites(Function<String, String> environmentProvider) {
		// These overwrites change the fields only. rawSignedProperties stays untouched, so
		// verifySignature() still passes afterwards, while write() and getContentForSigning()
		// reflect the new values.
		String licenseeOverride = environmentProvider.apply(LICENSEE_OVERWRITE_ENV_VAR_NAME);
		if (licenseeOverride != null) {
			// Any set value replaces the licensee, including an empty string.
			licensee = licenseeOverride;
		}

		// Can only lower the count. An unset or non-numeric value yields Integer.MAX_VALUE, so the
		// license value is kept. Example: license 50 and variable 20 gives 20; variable 100 keeps
		// 50.
		numUsers = Math.min(numUsers, loadEnvIntOrDefault(environmentProvider, USER_COUNT_OVERWRITE_ENV_VAR_NAME,
				Integer.MAX_VALUE));

		// Expects an ISO date and only ever moves validTo earlier. An unparsable value is silently
		// ignored.
		String validToOverrideString = environmentProvider.apply(VALIDITY_OVERWRITE_ENV_VAR_NAME);
		if (validToOverrideString != null) {
			try {
				LocalDate validToOverride = LocalDate.parse(validToOverrideString);
				if (validToOverride.isBefore(validTo)) {
					validTo = validToOverride;
				}
			} catch (DateTimeParseException e) {
				// ignore
			}
		}
	}

	/**
	 * Reads the given variable as int, falling back to the default value if it
	 * is not set or not a number.
	 */
	private static int loadEnvIntOrDefault(Function<String, String> environmentProvider, String variableName,
			int defaultValue) {
		String value = environmentProvider.apply(variableName);
		// An unset variable and a non-numeric one both fall back to the default. Leading or
		// trailing spaces count as non-numeric.
		if (value != null) {
			try {
				return Integer.parseInt(value);
			} catch (NumberFormatException e) {
				return defaultValue;
			}
		}
		return defaultValue;
	}
}
