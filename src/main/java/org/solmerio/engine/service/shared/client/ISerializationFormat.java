package org.solmerio.engine.service.shared.client;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.StringJoiner;

import org.apache.http.NameValuePair;

/**
 * Serializes the body of a request.
 *
 * @param <T>
 *            the type of the body
 */
public interface ISerializationFormat<T> {

	/** Returns the content type of the serialized body. */
	String getContentType();

	/** Serializes the body. */
	String serialize(T body);

	/** Returns the format of URL encoded form data. */
	static ISerializationFormat<List<NameValuePair>> toUrlEncodedFormData() {
		return new ISerializationFormat<>() {
			@Override
			public String getContentType() {
				return "application/x-www-form-urlencoded";
			}

			@Override
			public String serialize(List<NameValuePair> parameters) {
				StringJoiner joiner = new StringJoiner("&");
				for (NameValuePair parameter : parameters) {
					joiner.add(URLEncoder.encode(parameter.getName(), StandardCharsets.UTF_8) + "="
							+ URLEncoder.encode(parameter.getValue(), StandardCharsets.UTF_8));
				}
				return joiner.toString();
			}
		};
	}
}
