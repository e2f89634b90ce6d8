package org.solmerio.engine.index.configuration.model;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ICredentialsBasedConnectorDescriptor;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/** Base class for connectors, that fetch credentials from an account. */
public abstract class CredentialsBasedConnectorDescriptorBase extends ConnectorDescriptorBase
		implements ICredentialsBasedConnectorDescriptor {

	/**
	 * Identifier of an account providing the credentials needed for the connector.
	 */
	@ConfigExposed(name = "Account", description = "The account for this connector.")
	protected AccountCredentials accountIdentifier;

	/**
	 * Resolved credentials used to connect to external systems. Initialized in
	 * {@link #initInternal}.
	 */
	private ExternalCredentials externalCredentials;

	/** Constructor. */
	protected CredentialsBasedConnectorDescriptorBase(IConnectorEnum<?> connectorEnum, EConnectorType connectorType) {
		super(connectorEnum, connectorType);
	}

	@Override
	protected void initInternal(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		// Until this runs externalCredentials is null, so validate and getUrlFromCredentials throw
		// a NullPointerException if called before init.
		externalCredentials = resolveExternalCredentials(context);
	}

	/** Resolves the external credentials from the account identifier. */
	protected ExternalCredentials resolveExternalCredentials(ConfigurationInitializationContext context)
			throws ProjectConfigurationException {
		// accountIdentifier must be set before init, through the exposed option or the setter; if
		// it is null this dereference throws.
		String credentialsName = accountIdentifier.getAccountIdentifier();
		try {
			ExternalCredentials credentials = context.getExternalCredentialsProvider()
					.getExternalCredentials(credentialsName);
			// A null result means the account does not exist. Storage failures are wrapped into
			// the same exception type below.
			if (credentials == null) {
				throw new ProjectConfigurationException("No such account: " + credentialsName);
			}
			return credentials;
		} catch (StorageException e) {
			throw new ProjectConfigurationException("Unable to load account: " + credentialsName, e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();
		// Order matters: the identifier is checked first, then reachability, then the credentials
		// against the same processed URL.
		String url = getUrlFromCredentials();
		validateHttpConnection(url);
		validateAccountDetails(url, externalCredentials.username, externalCredentials.password);
	}

	/**
	 * Returns the trailing-slash-stripped (according to
	 * {@link #shouldStripTrailingSlashFromUrl}) url from the externalCredentials.
	 */
	protected final String getUrlFromCredentials() throws ConnectorValidationException {
		String url = externalCredentials.uri;
		if (shouldStripTrailingSlashFromUrl()) {
			url = StringUtils.stripSuffix(url, "/");
		}

		// Checked after stripping, so a URI of just "/" is also rejected when stripping is on.
		if (StringUtils.isEmpty(url)) {
			throw new ConnectorValidationException("Please enter a valid url!");
		}
		return url;
	}

	/** Returns the externalCredentials. */
	protected final ExternalCredentials getExternalCredentials() {
		return externalCredentials;
	}

	/**
	 * Checks whether the url entered by the user can be opened, and throws a
	 * {@link ConnectorValidationException} if the given URL is not accessible.
	 */
	protected void validateHttpConnection(String url) throws ConnectorValidationException {
		try {
			// A malformed URL raises MalformedURLException, an IOException, so it is reported as a
			// connection failure. Only a connection is opened; no response is examined.
			URL testUrl = new URL(url);
			URLConnection con = testUrl.openConnection();
			try {
				con.connect();
			} finally {
				if (con instanceof HttpURLConnection) {
					((HttpURLConnection) con).disconnect();
				}
			}
		} catch (IOException e) {
			throw new ConnectorValidationException("Could not connect to: " + url, e);
		}
	}

	/**
	 * Returns whether trailing slashes should be stripped from the url.
	 */
	protected boolean shouldStripTrailingSlashFromUrl() {
		return false;
	}

	/**
	 * Checks whether the entered url, username and password are working.
	 * <p>
	 * Throws a {@link ConnectorValidationException} if the credentials are not
	 * valid.
	 */
	protected abstract void validateAccountDetails(String url, String username, String password)
			throws ConnectorValidationException;

	@Override
	public void deleteConfigurationData(ProjectStorageSystem storageSystem, String projectName) {
		// Nothing to delete by default.
	}

	/**
	 * @see ICredentialsBasedConnectorDescriptor#getAccountIdentifier()
	 */
	@Override
	public String getAccountIdentifier() {
		// Throws a NullPointerException if no account identifier was set.
		return accountIdentifier.getAccountIdentifier();
	}

	/** Sets the account identifier. */
	public void setAccountIdentifier(AccountCredentials accountIdentifier) {
		this.accountIdentifier = accountIdentifier;
	}
}
