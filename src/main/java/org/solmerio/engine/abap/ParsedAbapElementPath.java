package org.solmerio.engine.abap;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * The uniform path of an ABAP file, parsed into the element it belongs to. The
 * element lies in the folder named after its object type (the last such folder
 * in the path): either as a file directly in that folder, named after the
 * object, or as a folder named after the object that holds its files (the main
 * program and the includes). A file name may give the object name in
 * parentheses after a description, as in {@code Title (ZREPORT).abap}.
 * Namespaces, written {@code !NS!} in paths, become {@code /NS/} in names.
 */
public class ParsedAbapElementPath {

	/** The prefix of the main program of a function group. */
	private static final String FUNCTION_GROUP_PROGRAM_PREFIX = "SAPL";

	/** Matches a file name that gives the object name in parentheses at its end (group 1). */
	private static final Pattern NAME_IN_PARENTHESES_PATTERN = Pattern.compile(".*\\(([^()]+)\\)");

	/** Matches a namespace prefix (group 1) and the rest of a name (group 2). */
	private static final Pattern NAMESPACE_PATTERN = Pattern.compile("(![^!]+!)?(.*)");

	/** The name of the element. */
	private final UniqueAbapElementName elementName;

	/**
	 * Constructor.
	 * 
	 * @param strict
	 *            if set, a file in an object's folder must be its main program,
	 *            i.e. be named after the object (a function group's with the
	 *            SAPL prefix); otherwise includes count as the object as well.
	 * @throws SolmeRioException
	 *             if the path has no object type folder or names no object
	 *             below it, or, if strict, is no main program.
	 */
	public ParsedAbapElementPath(String uniformPath, boolean strict) throws SolmeRioException {
		String[] segments = uniformPath.split("/");
		int typeIndex = segments.length - 2;
		while (typeIndex >= 0 && !isObjectTypeName(segments[typeIndex])) {
			typeIndex--;
		}
		if (typeIndex < 0) {
			throw new SolmeRioException("The path " + uniformPath + " has no ABAP object type folder.");
		}
		EAbapObjectType objectType = EAbapObjectType.valueOf(segments[typeIndex]);
		String fileObjectName = getObjectNameFromFileName(segments[segments.length - 1]);
		String objectName = fileObjectName;
		if (typeIndex < segments.length - 2) {
			objectName = segments[typeIndex + 1];
			if (strict && !isMainProgramName(objectType, objectName, fileObjectName)) {
				throw new SolmeRioException(
						"The path " + uniformPath + " is no main program of the ABAP object " + objectName + ".");
			}
		}
		if (objectName.isEmpty()) {
			throw new SolmeRioException("The path " + uniformPath + " names no ABAP object.");
		}
		elementName = new UniqueAbapElementName(objectType, objectName.replace('!', '/'));
	}

	/** Returns whether the path segment is the name of an object type folder. */
	private static boolean isObjectTypeName(String segment) {
		for (EAbapObjectType type : EAbapObjectType.values()) {
			if (type.name().equals(segment)) {
				return true;
			}
		}
		return false;
	}

	/** Returns the object name given by a file name: without extension, or the name in parentheses. */
	private static String getObjectNameFromFileName(String fileName) {
		int extensionStart = fileName.lastIndexOf('.');
		if (extensionStart > 0) {
			fileName = fileName.substring(0, extensionStart);
		}
		Matcher matcher = NAME_IN_PARENTHESES_PATTERN.matcher(fileName);
		if (matcher.matches()) {
			return matcher.group(1).trim();
		}
		return fileName;
	}

	/** Returns whether a file in an object's folder is the object's main program. */
	private static boolean isMainProgramName(EAbapObjectType objectType, String objectName, String fileObjectName) {
		if (objectType != EAbapObjectType.FUGR) {
			return objectName.equalsIgnoreCase(fileObjectName);
		}
		Matcher matcher = NAMESPACE_PATTERN.matcher(objectName);
		// The pattern accepts every name.
		matcher.matches();
		String namespace = matcher.group(1) == null ? "" : matcher.group(1);
		return (namespace + FUNCTION_GROUP_PROGRAM_PREFIX + matcher.group(2)).equalsIgnoreCase(fileObjectName);
	}

	/** Returns the name of the element the path belongs to. */
	public UniqueAbapElementName getElementName() {
		return elementName;
	}
}
