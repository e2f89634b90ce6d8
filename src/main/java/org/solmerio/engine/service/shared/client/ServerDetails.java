package org.solmerio.engine.service.shared.client;

/**
 * The URL of a remote server and the credentials (user name and access key or
 * password) to call its services.
 */
public class ServerDetails {

	/** Default timeout for calls in seconds. */
	public static final int DEFAULT_TIMEOUT_SECONDS = 60;

	/** The base URL of the server. */
	private final String url;

	/** The user name. */
	private final String username;

	/** The access key or password. */
	private final String password;

	/** The timeout for calls in seconds. */
	private final int timeoutSeconds;

	/** Constructor using the default timeout. */
	public ServerDetails(String url, String username, String password) {
		this(url, username, password, DEFAULT_TIMEOUT_SECONDS);
	}

	/** Constructor. */
	public ServerDetails(String url, String username, String password, int timeoutSeconds) {
		this.url = url;
		this.username = username;
		this.password = password;
		this.timeoutSeconds = timeoutSeconds;
	}

	/** @see #url */
	public String getUrl() {
		return url;
	}

	/** @see #username */
	public String getUsername() {
		return username;
	}

	/** @see #password */
	public String getPassword() {
		return password;
	}

	/** @see #timeoutSeconds */
	public int getTimeoutSeconds() {
		return timeoutSeconds;
	}
}
