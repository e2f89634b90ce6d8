package org.solmerio.engine.service.authentication;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.melnevo.core.migration.EMelnevoVersion;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authentication.RequiresNoLogin;
import org.solmerio.engine.service.api.logging.AuditLogs;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Provides username/password login via the session cookie to use for all other requests, as well as retrieval of a
 * user's access key based on credentials.
 */
@Path("api/auth/login")
public class LoginService extends ApiBase {

	/**
	 * Performs a login.
	 */
	@POST
	@Operation(summary = "Performs the login of a user.", description = "Authenticates the user based on given "
			+ "credentials and returns a session cookie in case of success.")
	@RequiresNoLogin
	public Response performLogin(@RequestBody Credentials credentials, @Context HttpHeaders httpHeaders) throws StorageException {

		User user = authenticateUser(credentials);
		SessionIndex sessionIndex = openGlobalIndex(SessionIndex.class);
        Response.ResponseBuilder responseBuilder = Response.noContent();
		return serviceInfo.getAuthenticationRequestHandler()
                .createSessionCookieHeader(user, responseBuilder,
                        httpHeaders, serviceInfo.getServerConfiguration(), sessionIndex, credentials.stayLoggedIn);
	}

	/**
	 * Performs user authentication and returns the user if successful, throws {@link BadRequestException} else.
	 */
	private User authenticateUser(Credentials credentials) throws StorageException {
		UserIndex userIndex = openGlobalIndex(UserIndex.class);
		ServerOptionIndex optionIndex = openGlobalIndex(ServerOptionIndex.class);
		User user = wipeAfterUse(credentials.password, passwordBytes -> AuthenticationManager.getInstance()
				.authenticate(credentials.username, passwordBytes, userIndex, optionIndex, true));
		if (user == null) {
			throw new BadRequestException("Invalid username or password");
		}
		if (serviceInfo.getServerConfiguration().isServiceLogIncludeUsers()) {
			AuditLogs.userAuthentication(user.getUsername());
		}
		return user;
	}

	/**
	 * Authenticates the user based on given credentials and returns an access key. If the user had no access key so far,
	 * a new one will be generated. The password may contain either the password or an existing access key (in which case
	 * this key is returned).
	 */
	@Path("access-key")
	@POST
	@Operation(summary = "Returns the access key of a user.", description = "Authenticates the user based on given "
			+ "credentials and returns the access key. If the user had no access key so far,"
			+ " a new one will be generated. The password may contain either the password"
			+ " or an existing access key (in which case this key is returned).", tags = "Users")
	@PublicApi(since = EMelnevoVersion.VERSION_6_5_0)
	@RequiresNoLogin
	public String getOrCreateAccessKey(@RequestBody Credentials credentials) throws StorageException {

		AccessKeyIndex accessKeyIndex = openGlobalIndex(AccessKeyIndex.class);

		String existingKey = accessKeyIndex.getValue(credentials.username);
		if (existingKey != null && Arrays.equals(existingKey.toCharArray(), credentials.password)) {
			return existingKey;
		}

		User user = authenticateUser(credentials);
		if (existingKey == null) {
			existingKey = AccessKeyService.createNewRandomAccessKey(user.getUsername(), accessKeyIndex,
					serviceInfo.getMessageBroker());
		}

		return existingKey;
	}

	/** Converts the password to its UTF-8 bytes, wiping the intermediate buffer. */
	@VisibleForTesting
	static byte[] asByteArray(char[] password) {
		if (password == null) {
			return null;
		}

		CharBuffer charBuffer = CharBuffer.wrap(password);
		ByteBuffer byteBuffer = StandardCharsets.UTF_8.encode(charBuffer);
		byte[] bytes = Arrays.copyOfRange(byteBuffer.array(), byteBuffer.position(), byteBuffer.limit());
		Arrays.fill(byteBuffer.array(), (byte) 0); // wipe the byte buffer
		return bytes;
	}

	/**
	 * Wipes credentials after they are used by the predicate
	 *
	 * @return The object returned by the predicate.
	 * @throws E If the predicate throws any exception it is propagated further.
	 */
	public static <E extends Exception, R> R wipeAfterUse(char[] password,
			CollectionUtils.FunctionWithException<byte[], R, E> passwordBytesConsumer)
			throws E {
		byte[] passwordBytes = asByteArray(password);
		if (password != null) {
			Arrays.fill(password, '\u0000');
		}
		try {
			return passwordBytesConsumer.apply(passwordBytes);
		} finally {
			if (passwordBytes != null) {
				Arrays.fill(passwordBytes, (byte) 0);
			}
		}
	}

	/**
	 * Holds the login credentials.
	 */
	public static final class Credentials {
		/** Username */
		@JsonProperty("username")
		public String username;
		/** Password */
		@JsonProperty("password")
		public char[] password;
		/** Stay logged in for certain period of time */
		@JsonProperty("stayLoggedIn")
		public boolean stayLoggedIn;
	}


}
