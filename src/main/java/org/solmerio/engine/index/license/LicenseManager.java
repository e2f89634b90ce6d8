package org.solmerio.engine.index.license;

import org.solmerio.engine.core.configuration.MelnevoInstallationUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;

/** Manages available licenses. This is a singleton class. */
public class LicenseManager {

	/** Environment variable for license key. */
	private static final String TS_LICENSE_ENV_VARIABLE_NAME = "TS_LICENSE";

	/** Environment variable for license file. */
	private static final String TS_LICENSE_FILE_ENV_VARIABLE_NAME = "TS_LICENSE_FILE";

	/** The name of the license file. */
	private static final String LICENSE_FILE_NAME = "melnevo.license";

	/** The singleton instance. */
	private static LicenseManager instance;

	/** The loaded license to make available to the runtime. */
	private License license = null;

	/** The source of the {@link #license} or null if none found. */
	private LicenseSource source = null;

	/** The error list that will be shown if the loading fails. */
	private final List<String> errors = new ArrayList<>();

	/** Details collected while looking up the license sources. */
	private final List<String> lookupDetails = new ArrayList<>();


	/** Private constructor. */
	private LicenseManager() {
		// The license is loaded once at construction, so the first getInstance call already has
		// either a license or a filled error list.
		reloadLicense();
	}

	/** Reloads the license and updates all status variables. */
	public synchronized void reloadLicense() {
		// Clearing the errors and the license first means a failed reload never leaves an earlier
		// license active.
		errors.clear();
		license = null;
		// Only the first source that yields a non-null descriptor is used. A source can be found
		// even if the license it holds is later rejected.
		source = locateLicense().orElse(null);
		if (source == null) {
			errors.add("No license found:");
			errors.addAll(lookupDetails);
			return;
		}

		// The stream is opened only here, through the source's supplier. Try-with-resources closes
		// it on every early return too.
		try (InputStream licenseStream = source.contentStream.get()) {
			License license = readLicenseFile(licenseStream);
			// The signature is verified on the license as read from the source. Environment
			// variable overwrites are loaded only afterwards.
			if (!license.verifySignature()) {
				errors.add("Invalid signature in license file " + source.location);
				return;
			}

			license.loadEnvironmentVariableOverwrites();

			// Expiry is checked after the overwrites are loaded, so it sees the license in its
			// overwritten state.
			if (license.getExpired()) {
				errors.add("License file " + source.location + " only valid until " + license.getValidTo());
				return;
			}
			// The field is set only when every check passed. Otherwise getLicense returns null and
			// errors explains why.
			this.license = license;
		} catch (IOException | LicenseException e) {
			// Only the exception message is kept, and the license stays null.
			errors.add("Error during license check of license file '" + source.location + "': " + e.getMessage());
		}
	}

	/** Reads a license file from the given input stream. */
	private License readLicenseFile(InputStream licenseFile) throws IOException, LicenseException {
		// License.read receives the shared errors list, so it can add messages that getErrors
		// exposes.
		return License.read(licenseFile, errors);
	}

	/** Locates the best license to use. */
	private Optional<LicenseSource> locateLicense() {
		// The list order is the priority order: TS_LICENSE content, the file named by
		// TS_LICENSE_FILE, melnevo.license from the config lookup, the classpath resource, and
		// melnevo.license in the user home directory.
		List<Supplier<LicenseSource>> sources = Arrays.asList(
				LicenseSource.environment(lookupDetails),
				LicenseSource.environmentFile(lookupDetails),
				LicenseSource.file(() ->
						MelnevoInstallationUtils.locateConfigFile(LICENSE_FILE_NAME), lookupDetails),
				LicenseSource.resource(() ->
						Resource.asOptional(LicenseManager.class, LICENSE_FILE_NAME)),
				LicenseSource.directory(FileSystemUtils.getUserHomeDir().getAbsolutePath(), lookupDetails)
		);

		// The suppliers run lazily, one at a time, and findFirst stops at the first non-null.
		// Later sources are then never consulted and add no lookup details.
		return sources.stream().map(Supplier::get)
				.filter(Objects::nonNull).findFirst();
	}

	/** Returns the single instance of the class. */
	public static synchronized LicenseManager getInstance() {
		// This method is synchronized so only one instance is ever created here.
		if (instance == null) {
			instance = new LicenseManager();
		}
		return instance;
	}

	/** Returns the currently active license if any or null. */
	public synchronized License getLicense() {
		return license;
	}

	/** Returns potential errors collected during loading of the license. */
	public List<String> getErrors() {
		return CollectionUtils.asUnmodifiable(errors);
	}

	/** Returns the location of the license file or <code>null</code> if no license is available. */
	public synchronized String getLicenseLocation() {
		// This can be non-null while getLicense returns null, when a source was found but its
		// license was rejected.
		return source != null ? source.location : null;
	}

	/** Descriptor of a source for the license. */
	private static record LicenseSource(String location, SupplierWithException<InputStream, IOException> contentStream) {

		/** License source pointing to the environment variable. In case the variable is undefined or empty lookupDetails
		 * gets filled accordingly. */
		private static Supplier<LicenseSource> environment(List<String> lookupDetails) {
			// The environment variable is read when the supplier runs, not when it is created.
			return () -> {
				String license = System.getenv(TS_LICENSE_ENV_VARIABLE_NAME);
				if (StringUtils.isEmpty(license)) {
					lookupDetails.add("No license set in environment variable " + TS_LICENSE_ENV_VARIABLE_NAME);
					return null;
				}

				// The location is the text "$TS_LICENSE" for messages. The content is read from
				// the variable again when the stream is opened and encoded as ISO-8859-1.
				return new LicenseSource("$" + TS_LICENSE_ENV_VARIABLE_NAME,
						() -> StringUtils.toInputStream(System.getenv(TS_LICENSE_ENV_VARIABLE_NAME),
								StandardCharsets.ISO_8859_1));
			};
		}

		/** License source for the env variable pointing to the license file. In case the variable is undefined or empty
		 * lookupDetails gets filled accordingly. */
		private static Supplier<LicenseSource> environmentFile(List<String> lookupDetails) {
			return () -> {
				String licenseFile = System.getenv(TS_LICENSE_FILE_ENV_VARIABLE_NAME);
				if (StringUtils.isEmpty(licenseFile)) {
					lookupDetails.add("No license file set in environment variable "
							+ TS_LICENSE_FILE_ENV_VARIABLE_NAME);
					return null;
				}

				// This delegates to the File overload, so the existence and readability checks and
				// messages match the other file sources.
				return file(new File(System.getenv(TS_LICENSE_FILE_ENV_VARIABLE_NAME)), lookupDetails);
			};
		}

		/**
		 * Creates a source for a file in the given directory. Validates that the file exists and is readable. in case
		 * the validation fails <code>null</code> will be returned and lookupDetails will be filled with details.
		 */
		private static Supplier<LicenseSource> directory(String directory, List<String> lookupDetails) {
			return () -> {
				// An empty directory yields null without adding a lookup detail.
				if (StringUtils.isEmpty(directory)) {
					return null;
				}

				return file(new File(directory, LICENSE_FILE_NAME), lookupDetails);
			};
		}

		/**
		 * Creates a source for a file from a file location locator. Validates that the file exists and is readable. in
		 * case the validation fails <code>null</code> will be returned and lookupDetails will be filled with details.
		 */
		private static Supplier<LicenseSource> file(Supplier<Optional<File>> license, List<String> lookupDetails) {
			// An empty Optional from the locator yields null without adding a lookup detail.
			return () -> license.get().map(licenseFile -> file(licenseFile, lookupDetails)).orElse(null);
		}

		/** Creates a source for a file which to read from a resource locator. */
		private static Supplier<LicenseSource> resource(Supplier<Optional<Resource>> resource) {
			// A present resource is taken as usable without further checks. Its URL serves as the
			// location.
			return () -> resource.get()
					.map(license -> new LicenseSource(license.getUrl().toString(),
							license::getAsStream))
					.orElse(null);
		}

		/**
		 * Creates a source for a file which to read from a file. Validates that the file exists and is readable. in
		 * case the validation fails <code>null</code> will be returned and lookupDetails will be filled with details.
		 */
		private static LicenseSource file(File license, List<String> lookupDetails) {
			// Existence is checked before readability, so the message tells a missing file apart
			// from an inaccessible one.
			if (!license.exists()) {
				lookupDetails.add("License file " + license + " does not exist");
				return null;
			}

			if (!license.canRead()) {
				// The message names the running account, which needs read access to the file.
				lookupDetails.add("Cannot read " + license + ". Please verify that file can be accessed by "
						+ System.getProperty("user.name"));
				return null;
			}

			// A new stream is opened on every call of the supplier.
			return new LicenseSource(license.getAbsolutePath(), () -> new FileInputStream(license));
		}
	}

}
