package com.melnevo.core.rest;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.function.Function;

import org.apache.http.HttpHeaders;
import org.apache.http.HttpHost;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.string.StringUtils;

import com.fasterxml.jackson.core.JsonProcessingException;

/** Helpers for REST calls with Apache's HTTP client. */
public class HttpClientUtils {

	/** Returns a client builder whose connect, request and socket timeouts are the given milliseconds. */
	public static HttpClientBuilder createHttpClientBuilder(long timeoutMillis) {
		int timeout = (int) Math.min(Integer.MAX_VALUE, timeoutMillis);
		RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(timeout)
				.setConnectionRequestTimeout(timeout).setSocketTimeout(timeout).build();
		return HttpClients.custom().useSystemProperties().setDefaultRequestConfig(requestConfig);
	}

	/**
	 * Returns a context for requests to the given URL: with preemptive basic authentication if a user name is given,
	 * and a cookie store holding the given cookies.
	 */
	public static HttpClientContext getContext(String url, String user, String password, List<Cookie> cookies)
			throws IOException {
		HttpClientContext context = HttpClientContext.create();
		BasicCookieStore cookieStore = new BasicCookieStore();
		cookies.forEach(cookieStore::addCookie);
		context.setCookieStore(cookieStore);
		if (!StringUtils.isEmpty(user)) {
			URL parsedUrl = new URL(url);
			HttpHost host = new HttpHost(parsedUrl.getHost(), parsedUrl.getPort(), parsedUrl.getProtocol());
			CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
			credentialsProvider.setCredentials(new AuthScope(host), new UsernamePasswordCredentials(user, password));
			BasicAuthCache authCache = new BasicAuthCache();
			authCache.put(host, new BasicScheme());
			context.setCredentialsProvider(credentialsProvider);
			context.setAuthCache(authCache);
		}
		return context;
	}

	/** Executes a GET request for the given URI with the given context. */
	public static CloseableHttpResponse executeGet(CloseableHttpClient client, URI uri, HttpClientContext context)
			throws IOException {
		return client.execute(new HttpGet(uri), context);
	}

	/**
	 * Throws the exception built by the given function from a message if the status line is not a success (2xx).
	 */
	public static <E extends RuntimeException> void checkStatusCode(StatusLine statusLine, String serverName, URI uri,
			Function<String, E> exceptionCreator) {
		int statusCode = statusLine.getStatusCode();
		if (statusCode < 200 || statusCode >= 300) {
			throw exceptionCreator.apply(serverName + " at " + uri + " answered with status " + statusCode + " ("
					+ statusLine.getReasonPhrase() + ")");
		}
	}

	/**
	 * Executes the request (with a client timing out after one minute), expecting the given status code and a JSON
	 * body that is parsed into the given type.
	 */
	public static <T> T executeAndParseRequest(HttpUriRequest request, int expectedStatusCode, Class<T> resultType,
			HttpClientContext context, String acceptedMimeType) throws ServiceCallException {
		if (!StringUtils.isEmpty(acceptedMimeType)) {
			request.setHeader(HttpHeaders.ACCEPT, acceptedMimeType);
		}
		try (CloseableHttpClient client = createHttpClientBuilder(60_000).build();
				CloseableHttpResponse response = client.execute(request, context)) {
			String body = "";
			if (response.getEntity() != null) {
				body = EntityUtils.toString(response.getEntity());
			}
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != expectedStatusCode) {
				throw new ServiceCallException("Request to " + request.getURI() + " answered with status "
						+ statusCode + " instead of " + expectedStatusCode + ": " + body, statusCode);
			}
			return JsonUtils.getObjectMapper().readValue(body, resultType);
		} catch (JsonProcessingException e) {
			throw new ServiceCallException("Could not parse the answer of " + request.getURI() + ": "
					+ e.getMessage(), e);
		} catch (IOException e) {
			throw new ServiceCallException("Request to " + request.getURI() + " failed: " + e.getMessage(), e);
		}
	}
}
