package org.solmerio.engine.commons.util;

import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Utility methods that report invalid input as {@link SolmeRioException}.
 */
public class CommonUtils {

	/** Compiles the regex, or throws if it is invalid. */
	public static Pattern compilePattern(String regex) throws SolmeRioException {
		try {
			return Pattern.compile(regex);
		} catch (PatternSyntaxException e) {
			throw new SolmeRioException("Invalid regular expression '" + regex + "': " + e.getMessage(), e);
		}
	}

	/** Returns the charset of the given name, or throws if it is unknown. */
	public static Charset obtainEncoding(String encodingName) throws SolmeRioException {
		try {
			return Charset.forName(encodingName);
		} catch (IllegalCharsetNameException | UnsupportedCharsetException e) {
			throw new SolmeRioException("Unsupported encoding: " + encodingName, e);
		}
	}

	/** Parses the date with the given {@link SimpleDateFormat} pattern, or throws if it does not fit. */
	public static Date parseDate(String dateString, String format) throws SolmeRioException {
		SimpleDateFormat dateFormat = new SimpleDateFormat(format);
		dateFormat.setLenient(false);
		try {
			return dateFormat.parse(dateString);
		} catch (ParseException e) {
			throw new SolmeRioException("Could not parse date '" + dateString + "' with format " + format, e);
		}
	}
}
