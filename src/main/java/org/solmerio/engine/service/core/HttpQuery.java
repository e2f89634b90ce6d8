package org.solmerio.engine.service.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.UnsupportedMediaTypeException;
import org.solmerio.engine.service.handler.LazyMultiPartContent;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.CaseInsensitiveMap;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Query object containing content and parameters.
 */
public class HttpQuery {

	/** The HTTP method. */
	private final EHttpMethod method;

	/**
	 * The target is the full request URI
	 * 
	 * <pre>
	 * GET http://.../output/ChecktBuilds HTTP/1.1
	 *             ^^^^^^^^^^^^^^^^^^^^^^
	 * </pre>
	 */
	private final String target;

	/** The content. */
	private final String content;

	/** The content type. */
	private final EMimeType contentType;

	/** The parameters. */
	private final Map<String, String[]> parameters;

	/**
	 * The requested media types. This expresses what formats the client supports.
	 */
	private final List<EMimeType> acceptedTypes;

	/** Multi-part data. */
	private final PairList<String, LazyMultiPartContent> multipartData;

	/**
	 * This is null when the short constructor was used; getCookieValue allows for that.
	 */
	private final Map<String,String> cookies;

	/**
	 * Names are matched case-insensitively, so "X-Foo" and "x-foo" are one entry and the later
	 * value replaces the earlier.
	 */
	private final Map<String, String> xHeaders = new CaseInsensitiveMap<String>();
	
	/**
	 * If not null, the (supposed-to-be) value of the Authorization-header value of the client.
	 * Does not get parsed just yet!
	 */
	private final String authorizationHeader;

	/** Constructor. */
	public HttpQuery(EHttpMethod method, String target, String content, EMimeType contentType,
			Map<String, String[]> parameters, PairList<String, LazyMultiPartContent> multipartData,
			List<EMimeType> acceptedTypes) {
		// Cookies and the authorization header are left null.
		this(method, target, content, contentType, parameters, multipartData, acceptedTypes, null, null);
	}

	/** Constructor. */
	public HttpQuery(EHttpMethod method, String target, String content, EMimeType contentType,
			Map<String, String[]> parameters, PairList<String, LazyMultiPartContent> multipartData,
			List<EMimeType> acceptedTypes, Map<String, String> cookies, String authorizationHeader) {
		this.method = method;
		this.target = target;
		this.content = content;
		this.contentType = contentType;
		this.parameters = parameters;
		this.multipartData = multipartData;
		this.acceptedTypes = acceptedTypes;
		this.cookies = cookies;
		this.authorizationHeader = authorizationHeader;
	}

	/** Returns the method. */
	public EHttpMethod getMethod() {
		return method;
	}

	/** Returns the target. */
	public String getTarget() {
		return target;
	}
	
	/**
	 * Converts the string representation of the query target to a
	 * {@link UniformPath} object.
	 */
	public UniformPath getTargetAsUniformPath() {
		return UniformPathCompatibilityUtil.convert(target);
	}

	/** Returns whether JSON was requested for the result */
	public boolean isJSONQuery() {
		return getAcceptedTypes().contains(EMimeType.JSON);
	}

	/** Returns the content. */
	public String getContent() {
		return content;
	}

	/** Returns the content type. */
	public EMimeType getContentType() {
		return contentType;
	}

	/** Returns the parameters. */
	public Map<String, String[]> getParameters() {
		return parameters;
	}

	/** Whether the provided parameter is present. */
	public boolean hasParameter(String parameterName) {
		// This is true even for an empty value array, which requireParameter and the getters treat
		// as missing.
		return parameters.containsKey(parameterName);
	}

	/** Returns the multipart data. */
	public PairList<String, LazyMultiPartContent> getMultipartData() {
		return multipartData;
	}

	/**
	 * Returns the multipart data for the parameter as list of strings.
	 */
	public List<String> getMultiPartDataAsStrings(String parameter) throws InternalServiceException {
		List<String> result = new ArrayList<>();
		for (LazyMultiPartContent content : getMultiPartData(parameter)) {
			result.add(content.asString());
		}
		return result;
	}

	/** Returns the multi-part data for the parameter. */
	public List<LazyMultiPartContent> getMultiPartData(String parameter) {
		// Names must match exactly. Every part with that name is returned, in multipart order.
		return getMultipartData().stream().filter(data -> parameter.equals(data.getFirst()))
				.map(ImmutablePair::getSecond).collect(Collectors.toList());
	}

	/**
	 * Returns the cookie's value with the specified name. Returns null if no such cookie exists. 
	 */
	public String getCookieValue(String name) {
		if (cookies == null) {
			return null;
		}
		return cookies.get(name);
	}

	/** Returns the requested media types (by HTTP accept header). */
	public List<EMimeType> getAcceptedTypes() {
		return acceptedTypes;
	}

	/* Parameter access convenience methods */

	/**
	 * Returns the value of the parameter with the given key. If multiple values
	 * are available, the first one is returned.
	 * 
	 * @throws BadRequestException
	 *             if the parameter does not exist.
	 */
	public String getRequiredStringParameter(String name) throws BadRequestException {
		requireParameter(name);
		// requireParameter has ensured a value exists, so this never returns null.
		return getStringParameter(name);
	}

	/**
	 * Returns the value of the parameter with the given key. If multiple values
	 * are available, the first one is returned.
	 * 
	 * @return the value or null
	 */
	public String getStringParameter(String name) {
		// The result is null only for a missing parameter or an empty array; a present but empty
		// value returns "".
		return getParsedParameter(name, null, Function.identity());
	}

	/**
	 * Returns the value of the parameter with the given key. If multiple values are
	 * available, the first one is returned.
	 * 
	 * @return the value or 'defaultValue' if no such parameter is present
	 */
	public String getStringParameter(String name, String defaultValue) {
		// Only a missing parameter falls back to the default; a present empty value stays "".
		return StringUtils.defaultIfNull(getStringParameter(name), defaultValue);
	}

	/** Returns the value of a boolean parameter. */
	public boolean getBooleanParameter(String name) {
		// parseBoolean never throws. Only "true", in any case, gives true, so "yes" and "1" give
		// false.
		return getParsedParameter(name, false, Boolean::parseBoolean);
	}

	/**
	 * Returns the value of a boolean parameter.
	 * 
	 * @return the value provided by the given parameter or {@code defaultValue} if
	 *         no such parameter is present.
	 */
	public boolean getBooleanParameter(String name, boolean defaultValue) {
		return getParsedParameter(name, defaultValue, Boolean::parseBoolean);
	}

	/**
	 * Returns the value of a long parameter.
	 * 
	 * @return the value provided by the given parameter or {@code defaultValue} if
	 *         no such parameter is present.
	 */
	public long getLongParameter(String name, long defaultValue) throws BadRequestException {
		try {
			// "", "1.5" and values beyond the long range all end up as the service's checked
			// BadRequestException.
			return getParsedParameter(name, defaultValue, Long::parseLong);
		} catch (NumberFormatException e) {
			throw new BadRequestException("Invalid long parameter value: " + e.getMessage());
		}
	}

	/**
	 * Returns the value of a double parameter.
	 * 
	 * @return the value provided by the given parameter or {@code defaultValue} if
	 *         no such parameter is present.
	 */
	public double getDoubleParameter(String name, double defaultValue) {
		try {
			// parseDouble accepts "NaN", "Infinity" and "1e3" and trims surrounding whitespace.
			// Failures throw the unchecked JAX-RS BadRequestException, not the service exception
			// used for long values.
			return getParsedParameter(name, defaultValue, Double::parseDouble);
		} catch (NumberFormatException e) {
			throw new javax.ws.rs.BadRequestException("Invalid double parameter value: " + e.getMessage());
		}
	}

	/** Returns parsed value for given parameter or default value if missing. */
	private <T> T getParsedParameter(String name, T defaultValue, Function<String, T> converterFunction) {
		// Only the first value counts, so ?x=1&x=2 gives 1.
		String[] values = parameters.get(name);
		if (values == null || values.length == 0) {
			return defaultValue;
		}
		return converterFunction.apply(values[0]);
	}

	/**
	 * Returns all values contained in a comma separated double parameter (a
	 * parameter containing a list of double values). If the parameter is not
	 * available, null is returned.
	 */
	public List<Double> getDoubleListParameter(String name) throws ServiceException {
		return getNumberListParameter(name, Double::parseDouble);
	}

	/**
	 * Returns all values contained in a parameter, converting it to a number. If
	 * the parameter is not available, null is returned.
	 */
	private <N extends Number> List<N> getNumberListParameter(String name, Function<String, N> mapper)
			throws BadRequestException {
		List<String> stringValues = splitCommaSeparatedParameter(name);
		if (stringValues == null) {
			return null;
		}
		try {
			// One bad element fails the whole list, e.g. "1,a,3".
			return CollectionUtils.map(stringValues, mapper);
		} catch (NumberFormatException e) {
			throw new BadRequestException("Invalid parameter value for " + name, e);
		}
	}

	/**
	 * Returns all values contained in a comma separated string parameter. If the
	 * parameter is not available, null is returned.
	 */
	public List<String> getStringListParameter(String name) {
		return splitCommaSeparatedParameter(name);
	}

	/** Returns a multi-parameter as string list. */
	public List<String> getMultiParameterAsStringList(String name) {
		List<String> values = new ArrayList<>();
		String[] rawValues = parameters.get(name);
		if (rawValues != null) {
			// Values are not split at commas, and a missing parameter gives an empty list, not
			// null.
			values.addAll(Arrays.asList(rawValues));
		}
		return values;
	}

	/** Splits a comma separated string parameter into a list */
	private List<String> splitCommaSeparatedParameter(String name) {
		String[] values = parameters.get(name);
		if (values == null || values.length == 0) {
			return null;
		}
		// With a single value, "a,,b" splits to ["a", "", "b"], and trailing empties are dropped,
		// so "a,b," gives ["a", "b"]. Lists from Arrays.asList are fixed-size.
		String valuesAsString = values[0];
		// Splitting "" would give [""], so the empty case is handled first. This check applies only
		// to a single value, so an empty first value among several is kept, e.g. ["", "a"]
		// gives ["", "a"].
		if (values.length == 1 && "".equals(valuesAsString)) {
			return CollectionUtils.emptyList();
		}
		// if the array contains more than 1 element we assume the argument was
		// given using multiple parameter values, even if the values contain ','.
		// Hence, we do not split.
		if (values.length > 1) {
			// Several values are returned unsplit, so ?x=a,b&x=c gives ["a,b", "c"].
			return Arrays.asList(values);
		}
		// otherwise (i.e. value.length == 1) we might need to split
		return Arrays.asList(valuesAsString.split(","));
	}

	/** Asserts that the provided parameter exists. */
	public void requireParameter(String name) throws BadRequestException {
		String[] values = parameters.get(name);
		if (values == null || values.length == 0) {
			throw new BadRequestException("Missing value for parameter " + name);
		}
	}

	/**
	 * Returns all values contained in a comma separated integer parameter (a
	 * parameter containing a list of integer values). If the parameter is not
	 * available, null is returned.
	 */
	public List<Integer> getIntegerListParameter(String name) throws ServiceException {
		// Values beyond the int range, e.g. "3000000000", fail like non-numbers.
		return getNumberListParameter(name, Integer::parseInt);
	}

	/** Returns the value of a integer parameter. */
	public int getIntParameter(String name, int defaultValue) {
		String[] values = parameters.get(name);
		if (values == null || values.length == 0) {
			return defaultValue;
		}
		try {
			// This failure throws the unchecked JAX-RS BadRequestException.
			return Integer.parseInt(values[0]);
		} catch (NumberFormatException e) {
			throw new javax.ws.rs.BadRequestException(
					"Invalid long parameter value for " + name + ": " + values[0]);
		}
	}

	/* Checking methods */
	/**
	 * Throws an exception if HTTP method is not supported
	 * 
	 * @param supportedMethods
	 *            the methods that are supported.
	 */
	public void checkMethod(EHttpMethod... supportedMethods) throws ServiceException {
		for (EHttpMethod method : supportedMethods) {
			// Enum values compare by identity. With no arguments, every request is rejected.
			if (method == this.method) {
				return;
			}
		}
		throw new MethodNotSupportedException(this);
	}

	/**
	 * Throws an exception if mime type is not supported.
	 * 
	 * @param contentTypes
	 *            the types that are supported.
	 */
	public void checkContentType(EMimeType... contentTypes) throws ServiceException {
		// A request without a content type is rejected before the allowed types are consulted.
		if (contentType == null) {
			throw new UnsupportedMediaTypeException("No content type specified.");
		}

		for (EMimeType contentType : contentTypes) {
			if (this.contentType == contentType) {
				return;
			}
		}

		// Outside the loop, contentType is the field again, so the message names the request's
		// type.
		throw new UnsupportedMediaTypeException("Unsupported content type: " + contentType);
	}

	/** Returns string representation of the query (for logging). */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(method).append(" ").append(target).append(StringUtils.LINE_SEPARATOR);
		// Cookies, x-headers and the authorization header are not printed. Null content prints as
		// "null".
		for (Map.Entry<String, String[]> entry : parameters.entrySet()) {
			builder.append(entry.getKey()).append(": ").append(StringUtils.concat(entry.getValue(), ", "))
					.append(StringUtils.LINE_SEPARATOR);
		}
		builder.append("---" + StringUtils.LINE_SEPARATOR);
		builder.append(content);
		return builder.toString();
	}

	/**
	 * Appends a Melnevo specific x-header to the query. This keeps track of all
	 * non-standard HTTP headers as required
	 * 
	 * @param header
	 *            the header's name.
	 * @param value
	 *            the header's value.
	 */
	public void appendXHeader(String header, String value) {
		xHeaders.put(header, value);
	}

	/**
	 * @return The value of a Melnevo specific x-header of the query.
	 * 
	 * @param header
	 *            the header's name.
	 */
	public String getXHeader(String header) {
		// This returns null when the header was never appended.
		return xHeaders.get(header);
	}

	/**
	 * Returns any Authorization-Header information from the client, or null if none
	 * (was) sent
	 */
	public String getAuthorizationHeader() {
		return authorizationHeader;
	}
}
