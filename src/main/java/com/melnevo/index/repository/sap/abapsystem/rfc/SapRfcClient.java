package com.melnevo.index.repository.sap.abapsystem.rfc;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.solmerio.engine.commons.util.JsonUtils;

/**
 * Calls the functions of the SAP system of an SAP connection: each call is an HTTP POST of its parameters (as JSON) to
 * {@code /rfc/<function>} on the application server of the connection, as its user in its client, answered with
 * JSON. The application server host may name the port ({@code host:port}); without, the port is 80 followed by the
 * two-digit system number (8000 for system number 00).
 */
public class SapRfcClient {

	/** The HTTP client shared by all calls. */
	private static final HttpClient HTTP_CLIENT = HttpClient.newHttpClient();

	/** The port of the application server of system number 00. */
	private static final int BASE_PORT = 8000;

	/** The configuration ID of the SAP connection. */
	private final String configurationId;

	/** The SAP connection. */
	private final AbapSystemDescription description;

	/** Constructor. */
	public SapRfcClient(String configurationId, AbapSystemDescription description) {
		this.configurationId = configurationId;
		this.description = description;
	}

	/** Calls the function with the parameters and returns its answer. */
	public JsonNode call(String function, Map<String, ?> parameters) throws SapSystemCommunicationException {
		ObjectMapper mapper = JsonUtils.getObjectMapper();
		String host = description.applicationServerHost.trim();
		String credentials = description.user + ":" + description.password;
		try {
			if (!host.contains(":")) {
				host += ":" + (BASE_PORT + Integer.parseInt(description.systemNumber.trim()));
			}
			HttpResponse<String> response = HTTP_CLIENT.send(HttpRequest
					.newBuilder(URI.create("http://" + host + "/rfc/" + function))
					.header("Content-Type", "application/json").header("sap-client", description.client)
					.header("Authorization", "Basic "
							+ Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)))
					.POST(HttpRequest.BodyPublishers.ofString(mapper.writeValueAsString(parameters))).build(),
					HttpResponse.BodyHandlers.ofString());
			if (response.statusCode() != 200) {
				throw new SapSystemCommunicationException("The SAP system of connection '" + configurationId
						+ "' failed in " + function + ": " + errorMessage(mapper, response.body()));
			}
			return mapper.readTree(response.body());
		} catch (IOException | IllegalArgumentException e) {
			throw new SapSystemCommunicationException("Cannot call the SAP system of connection '" + configurationId
					+ "' at " + host + ": " + e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new SapSystemCommunicationException("Interrupted calling the SAP system of connection '"
					+ configurationId + "'.");
		}
	}

	/** Returns the message of an error answer, or the whole body if it is not JSON. */
	private static String errorMessage(ObjectMapper mapper, String body) {
		try {
			return mapper.readTree(body).path("message").asText(body);
		} catch (IOException e) {
			return body;
		}
	}
}
