package org.solmerio.engine.dotnet.resource;

import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.core.core.SolmeRioException;

/** Extracts the project files referenced by a Visual Studio solution (.sln) file. */
public class SolutionProjectExtractor {

	/** The header line of solution files. */
	private static final Pattern HEADER = Pattern.compile("Microsoft Visual Studio Solution File, Format Version \\d+");

	/** A project line: Project("{type}") = "Name", "relative\path.csproj", "{guid}". */
	private static final Pattern PROJECT_LINE = Pattern
			.compile("^\\s*Project\\(\"[^\"]*\"\\)\\s*=\\s*\"[^\"]*\"\\s*,\\s*\"([^\"]*)\"", Pattern.MULTILINE);

	/** Project files end in "proj" (e.g. .csproj, .vcxproj). */
	private static final Pattern PROJECT_FILE = Pattern.compile(".*[.][^.\\\\/]*proj$");

	/**
	 * Returns the uniform paths of the project files referenced by the solution with the given text and uniform path.
	 * Solution folders are skipped.
	 *
	 * @throws SolmeRioException
	 *             if the text is no solution file
	 */
	public static Set<String> extractAbsolutePaths(String solutionText, String solutionUniformPath)
			throws SolmeRioException {
		if (!HEADER.matcher(solutionText).find()) {
			throw new SolmeRioException("Missing solution file header");
		}
		Set<String> projectPaths = new TreeSet<>();
		Matcher matcher = PROJECT_LINE.matcher(solutionText);
		while (matcher.find()) {
			String relativePath = matcher.group(1);
			if (PROJECT_FILE.matcher(relativePath.trim()).matches()) {
				projectPaths.add(DotNetPathUtils.resolve(solutionUniformPath, relativePath));
			}
		}
		return projectPaths;
	}
}
