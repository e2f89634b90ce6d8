package org.solmerio.engine.service.core;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.service.handler.HttpRequestUtils;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableMap;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Implementation of a web Service result */
public class HttpResult {

	/** MIME type */
	protected final EMimeType mimeType;

	/** Binary */
	protected final boolean binary;

	/**
	 * Status code
	 * 
	 * @see Response.Status
	 */
	protected final int statusCode;

	/** Payload data */
	protected final byte[] payload;

	/**
	 * Mapping of string pairs that are added to the http header
	 * 
	 * @see Response.ResponseBuilder.header(String, Object)
	 * 
	 * @see Response.ResponseBuilder.build()
	 */
	private final UnmodifiableMap<String, String> customHeaders;

	/** Warning threshold for payload copy operation (in bytes). */
	private static final int PAYLOAD_COPY_SIZE_WARNING_THRESHOLD = 100 * 1024
			* 1024;

	/** Logger. */
	protected static final Logger LOGGER = LogManager.getLogger();

	/** Constructor */
	public HttpResult(int statusCode, EMimeType mimeType, boolean binary,
			byte[] payload, Map<String, String> customHeaders) {
		this.statusCode = statusCode;
		this.mimeType = mimeType;
		this.binary = binary;
		// A null payload becomes an empty array, so the getters, hashing and equals never see
		// null.
		if (payload == null) {
			payload = new byte[0];
		}
		// The payload is copied so that later changes to the caller's array cannot alter this
		// result. getPayload returns this internal array without copying it.
		this.payload = Arrays.copyOf(payload, payload.length);

		// The threshold is 100 * 1024 * 1024 = 104,857,600 bytes. The warning is logged after the
		// copy, so it never prevents the copy.
		if (payload.length > PAYLOAD_COPY_SIZE_WARNING_THRESHOLD) {
			LOGGER.warn(
					"Performance warning: Had to copy more than 100mb for payload of HttpResult. "
							+ "If possible, use a BufferedHttpResult instead.");
		}
		
		// customHeaders must be non-null, because the HashMap copy constructor throws
		// NullPointerException on null. The copy keeps caller changes out of this result.
		this.customHeaders = CollectionUtils
				.asUnmodifiable(new HashMap<>(customHeaders));
	}

	/** Constructor. Creates a HttpResult with no custom headers. */
	public HttpResult(int statusCode, EMimeType mimeType, boolean binary,
			byte[] payload) {
		this(statusCode, mimeType, binary, payload, Collections.emptyMap());
	}

	/**
	 * Constructor. Creates a HTTP result using the status code of the HTTP 200
	 * status code.
	 * 
	 * @param customHeaders Mapping of string pairs that are added to the http
	 *            header
	 * 
	 * @see Response.ResponseBuilder.header(String, Object)
	 * 
	 * @see Response.ResponseBuilder.build()
	 */
	public HttpResult(EMimeType mimeType, boolean binary, byte[] payload,
			Map<String, String> customHeaders) {
		this(Response.Status.OK.getStatusCode(), mimeType, binary, payload, customHeaders);
	}

	/**
	 * Constructor. Creates a HTTP result using the status code of the HTTP 200
	 * status code and no custom headers.
	 */
	public HttpResult(EMimeType mimeType, boolean binary, byte[] payload) {
		this(Response.Status.OK.getStatusCode(), mimeType, binary, payload, Collections.emptyMap());
	}

	/** Constructor for binary payload. */
	public HttpResult(EMimeType mimeType, byte[] payload) {
		this(mimeType, true, payload, Collections.emptyMap());
	}

	/** UTF-8 constructor. */
	public HttpResult(EMimeType mimeType, String payload) {
		this(mimeType, false, StringUtils.stringToBytes(payload), Collections.emptyMap());
	}

	/** Constructor creates HTTP result using charset UTF-8. */
	public HttpResult(EMimeType mimeType, String payload, Map<String, String> headers) {
		this(mimeType, false, StringUtils.stringToBytes(payload), headers);
	}

	/**
	 * Copy constructor
	 * 
	 * @param result result to copy
	 */
	public HttpResult(HttpResult result) {
		// This goes through the main constructor, so the payload and headers are copied again.
		this(result.statusCode, result.mimeType, result.binary, result.payload, result.customHeaders);
	}

	/**
	 * Creates a new HTTP result from this one having a given status code
	 */
	public HttpResult createWithStatusCode(int statusCode) {
		return new HttpResult(statusCode, getMimeType(), isBinary(),
				getPayload(), getCustomHeadersAsCopy());
	}

	/** Returns the status code */
	public int getStatusCode() {
		return statusCode;
	}

	/** Returns a modifiable copy of the {@link #customHeaders} */
	public Map<String, String> getCustomHeadersAsCopy() {
		return new HashMap<>(customHeaders);
	}

	/**
	 * Convenient access to result content of UTF-8 encoded textual results. For
	 * binary results, the bytes are converted to a string using the UTF-8
	 * character set.
	 */
	public String getTextContent() {
		return StringUtils.bytesToString(payload);
	}

	/** Convert the service result to jersey response object */
	@SuppressWarnings("resource")
	public Response convertToResponse() {
		Response.ResponseBuilder responseBuilder = Response.status(statusCode);
		
		// For non-binary results, getContentType appends "; charset=" plus the UTF-8 encoding
		// name. Binary results send the plain MIME type.
		responseBuilder.type(getContentType()).entity(getEntity());	

		// Custom headers are added after the content type, in HashMap iteration order, which has
		// no fixed order.
		for (Map.Entry<String, String> headerAndValue : customHeaders.entrySet()) {
			responseBuilder.header(headerAndValue.getKey(),
					headerAndValue.getValue());
		}

		return responseBuilder.build();
	}

	/** Returns the payload. */
	public byte[] getPayload() {
		return payload;
	}

	/** Returns the type of the response */
	public EMimeType getMimeType() {
		return mimeType;
	}

	/** Returns true if the result is binary data that needs to be encoded */
	public boolean isBinary() {
		return binary;
	}

	/** Returns content type string */
	private String getContentType() {
		String contentType = mimeType.getType();
		if (!binary) {
			contentType += "; charset=" + FileSystemUtils.UTF8_ENCODING;
		}
		return contentType;
	}
	
	/**
	 * Returns the entity to be used when filling the body of the response. Should not be
	 * directly used, but rather through calls to the
	 * {@link HttpResult#convertToResponse()} method, as this functionality might be overwritten
	 * in {@link HttpResult}s subclasses.
	 */
	protected Object getEntity() {
		return payload;
	}

	/**
	 * @see Digester#getMD5
	 * 
	 *      Returns an MD5 fingerprint of the content result.
	 */
	public String calculateContentHash() {
		return calculateHash(this, payload);
	}
	
	
	/**
	 * Calculates an MD5 fingerprint over the properties of the given result
	 * and the given payload.
	 */
	static String calculateHash(HttpResult result, byte[] payload) {
		// The payload is a separate argument, so callers in this package can hash a payload other
		// than result.payload.
		MessageDigest md5 = Digester.getMD5();
		// The enum ordinal is hashed as one byte, so reordering EMimeType constants changes every
		// stored hash.
		md5.update((byte) result.mimeType.ordinal());

		if (result.binary) {
			md5.update((byte) 0);
		} else {
			md5.update((byte) 1);
		}

		// The status code is hashed as decimal text, e.g. 200 gives the bytes of "200". getBytes()
		// uses the platform default charset. The fields are fed in without separators.
		md5.update(Integer.toString(result.statusCode).getBytes());
		md5.update(payload);
		// The headers enter the hash through the map's string form, so the hash depends on that
		// form and its entry order.
		md5.update(result.customHeaders.toString().getBytes());
		return StringUtils.encodeAsHex(md5.digest());
	}

	/** Returns the header settings for file downloads. */
	public static Map<String, String> getFileDownloadHeader() {
		// With a null filename the header value is just "attachment".
		return getUnsafeFileDownloadHeader(null);
	}

	/** Returns the header settings for file downloads. */
	private static Map<String, String> getUnsafeFileDownloadHeader(String filename) {
		Map<String, String> customHeaders = new HashMap<>();

		String contentValue = "attachment";
		if (filename != null) {
			// The filename is inserted between quotes exactly as given. Only the public
			// two-argument overload sanitizes it first.
			contentValue += "; filename=\"" + filename + "\"";
		}
		customHeaders.put("content-disposition", contentValue);
		return customHeaders;
	}

	/**
	 * Returns the header settings for file downloads. This method ensures
	 * the filename meets certain criteria to be a safe filename.
	 * 
	 * @param filename the filename
	 * @param extension the extension
	 */
	public static Map<String, String> getFileDownloadHeader(String filename, String extension) {
		filename = FileSystemUtils.toSafeFilename(filename);
		// Only the filename goes through toSafeFilename; the extension is appended unchanged.
		return getUnsafeFileDownloadHeader(filename + "." + extension);
	}

	/** Returns a result that leads to a redirect. */
	public static HttpResult createRedirect(String location,
			ISolmeRioServiceInfo serviceInfo) {
		return createRedirect(location, serviceInfo.getServerConfiguration().getUrlPrefix());
	}

	/** Returns a result that leads to a redirect. */
	public static HttpResult createRedirect(String location,
			String serviceUrlPrefix) {
		location = HttpRequestUtils.getRedirectLocation(location, serviceUrlPrefix);

		Map<String, String> customHeaders = new HashMap<>();
		customHeaders.put(HttpHeaders.LOCATION, location);

		// This is a 303 See Other with an empty text body. The target is carried only in the
		// Location header.
		return new HttpResult(Response.Status.SEE_OTHER.getStatusCode(), EMimeType.PLAIN, false, 
				StringUtils.stringToBytes(""), customHeaders);

	}

	/** Check whether a custom header does exist */
	public boolean hasCustomHeader(String name) {
		return customHeaders.containsKey(name);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// getClass is used, so a subclass instance never equals a plain HttpResult.
		if (o == null || getClass() != o.getClass())
			return false;
		HttpResult that = (HttpResult) o;
		// Payloads are compared by content, not by reference.
		return binary == that.binary && statusCode == that.statusCode
				&& mimeType == that.mimeType
				&& Arrays.equals(payload, that.payload)
				&& Objects.equals(customHeaders, that.customHeaders);
	}

	@Override
	public int hashCode() {
		int result = Objects.hash(mimeType, binary, statusCode, customHeaders);
		// The payload content is mixed in separately because Objects.hash would hash the array by
		// identity, breaking consistency with equals.
		result = 31 * result + Arrays.hashCode(payload);
		return result;
	}

}
