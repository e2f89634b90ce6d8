package org.solmerio.engine.service.authentication;

import java.util.List;

import org.atteo.classindex.IndexSubclasses;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;

/**
 * Basic interface providing methods for user authentication.
 * 
 * Implementing classes are indexed at compile-time via {@link IndexSubclasses}.
 */
@IndexSubclasses
public interface IUserAuthenticator {

	/** Character used to separate entered password and authenticator parameters */
	public static final String SEPARATOR = ":";

	/**
	 * Gets the non-changeable identifier of this authenticator. This identifier
	 * is shown to the user, but still needs to remain constant for a specific
	 * implementation. Otherwise strange authentication errors will occur.
	 */
	public String getAuthenticatorIdentifier();

	/**
	 * Tries to authenticate the given user by using the given password.
	 * 
	 * @param user
	 *            The user that is checked against the provided password.
	 * @param password
	 *            the password that is checked for the user. If you want to use
	 *            this parameter as char[], you must know which character set
	 *            encoding was used by the client.
	 * @param authentication
	 *            The information that can be used for authentication. Usually
	 *            this is the users password, but it can also be e.g. an OAuth
	 *            token, a certificate serial number or something...
	 * @param optionIndex
	 *            The server option index, which can be used to look up
	 *            options.
	 * 
	 * @return true, if the user provided a correct password (defined by
	 *         implementation) and he is properly authenticated. An exception
	 *         may be thrown instead of returning false, to provide more
	 *         meaningful feedback on why the user couldn't log in.
	 */
	public boolean authenticate(User user, byte[] password, String authentication, ServerOptionIndex optionIndex)
			throws StorageException;

	/**
	 * Returns, whether this particular Authenticator allows changing of the
	 * password. Certain Authenticators like an LDAP-Authenticator might not
	 * allow or make sense to change an external password so this method returns
	 * false.
	 */
	public boolean allowsPasswordChanges();

	/**
	 * Returns, whether this particular Authenticator allows explicitly switching
	 * to it. Certain Authenticators like an LDAP-Authenticator might not allow or
	 * make sense to switch to it because the LDAP server will authenticate the
	 * user.
	 */
	public boolean allowsSwitching();

	/**
	 * Returns a String that can be used to edit and set the users
	 * authenticator-parameters.
	 * 
	 * @param newPassword
	 *            the password that is used. If you want to use this parameter
	 *            in another way, you must know which character set encoding was
	 *            used by the client.
	 */
	public String generateNewAuthenticator(byte[] newPassword);

	/**
	 * @return Returns all authenticator names the local users.
	 */
	public List<String> getAllNames(ServerOptionIndex optionIndex) throws StorageException;

	/**
	 * @return Returns name displayed instead of actual authenticator name (e.g. to
	 *         display synonyms)
	 */
	public String getDisplayName(String name);

	/**
	 * @return Returns whether authenticator supports direct login
	 */
	public boolean allowsLogin();

	/**
	 * Removes sensitive information from the given authentication parameters. This method should reduce the
	 * authentication parameters to data that can be stored publicly in the repository.
	 */
	public String sanitizeAuthenticator(String authenticationParameters);
}
