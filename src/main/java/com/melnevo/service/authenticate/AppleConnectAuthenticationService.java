package com.melnevo.service.authenticate;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.appleconnect.AppleConnectAuthenticationOption;
import com.melnevo.core.authenticate.base.AuthenticationToolUtils;
import com.melnevo.core.rest.HttpClientUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Cookie;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authentication.RequiresNoLogin;
import org.solmerio.engine.service.authentication.ESsoAuthenticatorType;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DurationUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service for authentication using Apple Connect.
 */
@Path("api/auth/apple-connect")
public class AppleConnectAuthenticationService extends SsoAuthenticationServiceBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The ID attribute of the user at apple connect. */
	private static final String PERSON_ID_ATTRIBUTE = "prsId";

	/** The username of the user at apple connect. */
	private static final String APPLE_CONNECT_ACCOUNT_NAME_ATTRIBUTE = "acAccountName";

	/** The parameter AppleConnect uses to specify which attributes to return. */
	public static final String FUNCTIONS_PARAMETER = StringUtils.concat(
			Arrays.asList(PERSON_ID_ATTRIBUTE, APPLE_CONNECT_ACCOUNT_NAME_ATTRIBUTE), ";");

	/**
	 * The system property name to configure how the client IP address should be
	 * determined.
	 * <p>
	 * Multiple IP address resolvers can be provided as a comma separated list (see
	 * {@link #IP_ADDRESS_RESOLVERS}). The order of declaration determines which
	 * resolver should be used if multiple resolvers produce results.
	 * </p>
	 */
	private static final String IP_RESOLVER_SYSTEM_PROPERTY_NAME = "com.melnevo.auth.apple-connect.ip-resolvers";

	/**
	 * System property for enabling output about details on the IP address
	 * resolution.
	 */
	private static final String IP_RESOLVER_LOGGING_SYSTEM_PROPERTY_NAME = "com.melnevo.auth.apple-connect.ip-resolvers.logging";

	/**
	 * Supported address resolvers to configure through
	 * {@link #IP_RESOLVER_SYSTEM_PROPERTY_NAME}.
	 */
	private static final Map<String, IpAddressResolver> IP_ADDRESS_RESOLVERS = new HashMap<>();

	/**
	 * Configured address resolvers through
	 * {@link #IP_RESOLVER_SYSTEM_PROPERTY_NAME}.
	 */
	private static final String[] IP_ADDRESS_RESOLUTION_ORDER;

	/** Whether logging the resolved IP address should be enabled. */
	private static final boolean LOG_IP_ADDRESS_RESOLUTION;

	/**
	 * Initializes the static data such as the IP address resolvers from provided
	 * system properties.
	 */
	static {
		IP_ADDRESS_RESOLVERS.put("x-forwarded-for", (headers, request) -> {
			String forwardedForHeader = headers.getHeaderString("X-Forwarded-For");
			if (!StringUtils.isEmpty(forwardedForHeader)) {
				// this header is provided as comma separated list where the first entry is the
				// original client
				// remaining entries are proxies
				String ipString = forwardedForHeader.split(",")[0].trim();
				if (ipString.matches("[0-9.]+")) {
					return Optional.of(ipString);
				}
			}
			return Optional.empty();
		});

		IP_ADDRESS_RESOLVERS.put("direct", (headers, request) -> Optional.of(request.getRemoteAddr()));

		IP_ADDRESS_RESOLUTION_ORDER = System.getProperty(IP_RESOLVER_SYSTEM_PROPERTY_NAME, "x-forwarded-for,direct")
				.toLowerCase().split(",");
		LOG_IP_ADDRESS_RESOLUTION = Boolean.getBoolean(IP_RESOLVER_LOGGING_SYSTEM_PROPERTY_NAME);
	}

	/**
	 * Handles responses coming from Apple Connect.
	 *
	 * The end-point validates the parameters that are inside the cookie that
	 * AppleConnect sets.
	 *
	 * @throws BadRequestException
	 *             HTTP 400 if the cookie is not present or cannot be validated.
	 * @throws NotFoundException
	 *             Thrown if the user does not exist in Melnevo.
	 * @return Redirect to the index page
	 *
	 */
	@GET
	@Path("authenticate")
	@Operation(summary = "Handles the response of the AppleConnect authentication.", description = "Redirects the user to the index page.")
	@RequiresNoLogin
	public Response authenticate(
			@Parameter(description = "The name of the AppleConnect option to use. If empty, only one connection is expected to be specified and this will be used.", required = false) @QueryParam("name") String serverName,
			@Context HttpHeaders headers, @Context HttpServletRequest request) throws StorageException {
		ServerOptionIndex serverOptionIndex = openGlobalIndex(ServerOptionIndex.class);
		var connectOptionTuple = AuthenticationToolUtils.determineConnectOption(
				ESsoAuthenticatorType.APPLE_CONNECT.getOptionName(), serverName, serverOptionIndex,
				AppleConnectAuthenticationOption.class);
		AppleConnectAuthenticationOption appleConnectAuthenticationOption = connectOptionTuple.getSecond();

		Cookie cookie = headers.getCookies().get(appleConnectAuthenticationOption.getCookieName());

		// check if cookie is existing and valid
		if (cookie == null) {
			String errorString = "AppleConnect authentication cookie not present!";
			LOGGER.error(errorString);
			throw new BadRequestException(AuthenticationToolUtils.appendAlternativeLoginText(errorString));
		}
		String clientIpAddress = determineClientIpAddress(headers, request);
		AppleConnectValidationResponse response = validateCookie(appleConnectAuthenticationOption, cookie,
				clientIpAddress);
		if (response.status != 0) {
			String errorString = "Validation of authentication cookies failed. Error status: " + response.status;
			LOGGER.error(errorString);
			throw new BadRequestException(AuthenticationToolUtils.appendAlternativeLoginText(errorString));
		}

		UserIndex userIndex = openGlobalIndex(UserIndex.class);
		Optional<User> userWithPersonId = userIndex.getUserForUidNumber(response.prsId);
		if (userWithPersonId.isEmpty()) {
			String errorString = "User " + response.acAccountName + " with person ID " + response.prsId
					+ " doesn't exist in Melnevo.";
			LOGGER.error(errorString);
			throw new NotFoundException(AuthenticationToolUtils.appendAlternativeLoginText(errorString));
		}

		Response redirect = buildSsoResponse(userWithPersonId.get(), headers, "index.html");
		LOGGER.info("Successfully logged in user: {}", userWithPersonId::toString);
		return redirect;

	}

	/**
	 * Determines the client IP address using the configured resolvers in their
	 * configured order.
	 */
	private static String determineClientIpAddress(HttpHeaders headers, HttpServletRequest request) {
		PairList<String, IpAddressResolver> resolvers = new PairList<>();
		for (String resolverName : IP_ADDRESS_RESOLUTION_ORDER) {
			IpAddressResolver resolver = IP_ADDRESS_RESOLVERS.get(resolverName);
			if (resolver == null) {
				throw new InternalServerErrorException(
						"Server misconfigured: Unknown IP address resolver of name " + resolverName);
			}
			resolvers.add(resolverName, resolver);
		}

		if (LOG_IP_ADDRESS_RESOLUTION) {
			resolvers
					.forEach((name, resolver) -> LOGGER.info("Client IP address using resolver '" + name + "': "
							+ resolver.resolveIpAddress(headers, request)));
		}

		for (IpAddressResolver resolver : resolvers.getSecondList()) {
			Optional<String> resolvedIpAddress = resolver.resolveIpAddress(headers, request);
			if (resolvedIpAddress.isPresent()) {
				return resolvedIpAddress.get();
			}
		}

		throw new BadRequestException(AuthenticationToolUtils
				.appendAlternativeLoginText("No configured resolver could determine client IP address!"));
	}

	/**
	 * Sends the given cookie and the client IP address to Apple Connect for
	 * validation.
	 */
	private static AppleConnectValidationResponse validateCookie(AppleConnectAuthenticationOption option, Cookie cookie,
			String clientIpAddress) throws BadRequestException {
		try (CloseableHttpClient httpclient = HttpClientUtils
				.createHttpClientBuilder(DurationUtils.ONE_MINUTE.toMillis()).build();) {

			HttpPost request = new HttpPost(option.getValidationUrl());
			List<NameValuePair> parameters = new ArrayList<>();

			parameters.add(new BasicNameValuePair("cookie", cookie.getValue()));
			parameters.add(new BasicNameValuePair("ip", clientIpAddress));
			parameters.add(new BasicNameValuePair("appId", option.applicationId));
			parameters.add(new BasicNameValuePair("appAdminPassword", option.applicationAdminPassword));
			parameters.add(new BasicNameValuePair("format", "json"));
			parameters.add(new BasicNameValuePair("func", FUNCTIONS_PARAMETER));

			request.setEntity(new UrlEncodedFormEntity(parameters));

			CloseableHttpResponse response = httpclient.execute(request);

			HttpClientUtils.checkStatusCode(response.getStatusLine(), "AppleConnect", new URI(option.getValidationUrl()),
					BadRequestException::new);

			if (response.getEntity() == null) {
				throw new BadRequestException(AuthenticationToolUtils
						.appendAlternativeLoginText("AppleConnect response did not contain a message entity."));
			}
			return JsonUtils.deserializeFromJson(EntityUtils.toString(response.getEntity()),
					AppleConnectValidationResponse.class);

		} catch (IOException | URISyntaxException | JsonSerializationException | ParseException e) {
			throw new BadRequestException(e);
		}
	}

	/**
	 * The response of AppleConnect.
	 *
	 * The name of the variables have to match with the response (therefore there
	 * are no Java-conventions followed).
	 */
	private static class AppleConnectValidationResponse {

		/**
		 * Indicates if the AppleConnect call was successful ({@code 0 = successful}).
		 */
		@JsonProperty("status")
		public int status;

		/** The ID of the user. */
		@JsonProperty(PERSON_ID_ATTRIBUTE)
		public String prsId;

		/** The name of the user at Apple Connect. */
		@JsonProperty(APPLE_CONNECT_ACCOUNT_NAME_ATTRIBUTE)
		public String acAccountName;
	}

	/** Resolves the client IP address from an incoming request. */
	@FunctionalInterface
	private interface IpAddressResolver {
		/**
		 * Optionally returns the IP address determined by this resolver.
		 * <p>
		 * Returns {@link Optional#empty()} if the data needed to determine the IP
		 * address is not present in the request.
		 * </p>
		 */
		Optional<String> resolveIpAddress(HttpHeaders incomingHeaders, HttpServletRequest incomingRequest);
	}

}
