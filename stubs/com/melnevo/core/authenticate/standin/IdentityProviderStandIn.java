package com.melnevo.core.authenticate.standin;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.PlainJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in, not a real identity provider: the sign-in services (OpenID Connect provider, AppleConnect) are not rebuilt
 * here. This small HTTP server on this machine holds accounts and answers the requests the sign-in services of this
 * program make: the OpenID authorization and token endpoints (ID tokens are unsigned JWTs) and the AppleConnect
 * cookie validation. There is no login page: the authorization takes the account from the {@code login_hint}
 * parameter, as if its user had logged in. Tests start it in-process; {@link #main} starts it on its own.
 */
public class IdentityProviderStandIn implements AutoCloseable {

	/** The accounts by user name. */
	private final Map<String, Account> accounts = new ConcurrentHashMap<>();

	/** The accounts by the authorization codes issued for them and not yet exchanged. */
	private final Map<String, Account> accountsByCode = new ConcurrentHashMap<>();

	/** The accounts by the AppleConnect cookies issued for them. */
	private final Map<String, Account> accountsByCookie = new ConcurrentHashMap<>();

	/** The HTTP server. */
	private final HttpServer server;

	/** The client ID of the OpenID client. */
	private final String clientId;

	/** The client secret of the OpenID client. */
	private final String clientSecret;

	/** Starts the stand-in on a free port of this machine for the OpenID client with the given ID and secret. */
	public IdentityProviderStandIn(String clientId, String clientSecret) throws IOException {
		this(0, clientId, clientSecret);
	}

	/** Starts the stand-in on the given port of this machine (0 for a free one) for the OpenID client. */
	public IdentityProviderStandIn(int port, String clientId, String clientSecret) throws IOException {
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/openid/authorize", this::authorize);
		server.createContext("/openid/token", this::token);
		server.createContext("/apple-connect/login", this::appleConnectLogin);
		server.createContext("/apple-connect/validate", this::appleConnectValidate);
		server.start();
	}

	/**
	 * Starts the stand-in until the process ends. Arguments: the port, the client ID and the client secret of the
	 * OpenID client, then one account per argument as "user name:first name:last name:email:person ID".
	 */
	public static void main(String[] args) throws IOException {
		if (args.length < 3) {
			System.err.println("Arguments: <port> <client ID> <client secret> "
					+ "[<user name>:<first name>:<last name>:<email>:<person ID>]...");
			System.exit(1);
		}
		IdentityProviderStandIn standIn = new IdentityProviderStandIn(Integer.parseInt(args[0]), args[1], args[2]);
		for (int i = 3; i < args.length; i++) {
			String[] fields = args[i].split(":", 5);
			standIn.addAccount(fields[0], fields[1], fields[2], fields[3], fields[4]);
		}
		System.out.println("Identity provider stand-in at " + standIn.url(""));
	}

	/** Adds an account. */
	public void addAccount(String userName, String firstName, String lastName, String email, String personId) {
		accounts.put(userName, new Account(userName, firstName, lastName, email, personId, UUID.randomUUID().toString()));
	}

	/** Returns the URL of the given path (e.g. "openid/token") of the stand-in. */
	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
	}

	/** Redirects to the redirect URI with a new authorization code for the account named by the login hint. */
	private void authorize(HttpExchange exchange) throws IOException {
		Map<String, String> parameters = parse(exchange.getRequestURI().getRawQuery());
		Account account = accounts.get(String.valueOf(parameters.get("login_hint")));
		if (account == null || !clientId.equals(parameters.get("client_id"))) {
			send(exchange, 400, "{\"error\":\"access_denied\"}");
			return;
		}
		String code = UUID.randomUUID().toString();
		accountsByCode.put(code, account);
		String redirect = parameters.get("redirect_uri") + "?code=" + code + "&state="
				+ URLEncoder.encode(parameters.getOrDefault("state", ""), StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Location", redirect);
		send(exchange, 302, "");
	}

	/** Exchanges an authorization code for an access token and an ID token, once. */
	private void token(HttpExchange exchange) throws IOException {
		Map<String, String> parameters = parse(new String(exchange.getRequestBody().readAllBytes(),
				StandardCharsets.UTF_8));
		if (!clientId.equals(parameters.get("client_id")) || !clientSecret.equals(parameters.get("client_secret"))) {
			send(exchange, 401, "{\"error\":\"invalid_client\"}");
			return;
		}
		Account account = accountsByCode.remove(String.valueOf(parameters.get("code")));
		if (account == null || !"authorization_code".equals(parameters.get("grant_type"))) {
			send(exchange, 400, "{\"error\":\"invalid_grant\"}");
			return;
		}
		String idToken = new PlainJWT(new JWTClaimsSet.Builder().issuer(url("openid")).audience(clientId)
				.subject(account.userName).claim("sid", account.sessionId).claim("email", account.email)
				.claim("given_name", account.firstName).claim("family_name", account.lastName).build()).serialize();
		send(exchange, 200, "{\"access_token\":\"" + UUID.randomUUID() + "\",\"token_type\":\"Bearer\",\"id_token\":\""
				+ idToken + "\"}");
	}

	/** Logs the account given by the "account" parameter in: answers the value of its authentication cookie. */
	private void appleConnectLogin(HttpExchange exchange) throws IOException {
		Account account = accounts.get(String.valueOf(parse(exchange.getRequestURI().getRawQuery()).get("account")));
		if (account == null) {
			send(exchange, 404, "");
			return;
		}
		String cookie = UUID.randomUUID().toString();
		accountsByCookie.put(cookie, account);
		send(exchange, 200, cookie);
	}

	/** Validates an AppleConnect cookie: status 0 with the person ID and account name, or a non-zero status. */
	private void appleConnectValidate(HttpExchange exchange) throws IOException {
		Map<String, String> parameters = parse(new String(exchange.getRequestBody().readAllBytes(),
				StandardCharsets.UTF_8));
		Account account = accountsByCookie.get(String.valueOf(parameters.get("cookie")));
		if (account == null) {
			send(exchange, 200, "{\"status\":1}");
			return;
		}
		send(exchange, 200, "{\"status\":0,\"prsId\":\"" + account.personId + "\",\"acAccountName\":\""
				+ account.userName + "\"}");
	}

	/** Parses URL-encoded parameters. */
	private static Map<String, String> parse(String encoded) {
		Map<String, String> parameters = new HashMap<>();
		if (encoded == null) {
			return parameters;
		}
		for (String pair : encoded.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				parameters.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		}
		return parameters;
	}

	/** Sends the answer. */
	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream output = exchange.getResponseBody()) {
			output.write(bytes);
		}
	}

	/** Stops the stand-in. */
	@Override
	public void close() {
		server.stop(0);
	}

	/** An account of the identity provider. */
	private record Account(String userName, String firstName, String lastName, String email, String personId,
			String sessionId) {
	}
}
