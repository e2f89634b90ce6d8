// Stand-in for the test gap analysis' .NET trace reader (the maker's engine part is not served).
package eu.galriro.solmerio.engine.testgap.scope.traces.dotnet;

import eu.galriro.solmerio.engine.testgap.analysis.feature.dotnet.ProfilerIdFeature;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the methods executed according to a .NET trace in a plain line format (this stand-in's own):
 * {@code assembly <id> <name>} declares an assembly, and {@code method <assembly id> <method token>} records an
 * executed method of a declared assembly. Other lines are ignored.
 */
public class DotNetTraceUtils {

	private static final Pattern ASSEMBLY = Pattern.compile("^assembly\\s+(\\d+)\\s+(\\S.*)$");

	private static final Pattern METHOD = Pattern.compile("^method\\s+(\\d+)\\s+(\\d+)$");

	/**
	 * Returns the executed methods of the assemblies accepted by the filter.
	 *
	 * @throws IllegalArgumentException if a method refers to an undeclared assembly
	 */
	public static Set<ProfilerIdFeature> readExecutedMethods(String traceContent, String traceFileName,
			Predicate<String> assemblyFilter) {
		Map<String, String> assemblyNamesById = new HashMap<>();
		Set<ProfilerIdFeature> features = new HashSet<>();
		String[] lines = traceContent.split("\\R");
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].strip();
			Matcher assembly = ASSEMBLY.matcher(line);
			if (assembly.matches()) {
				assemblyNamesById.put(assembly.group(1), assembly.group(2));
				continue;
			}
			Matcher method = METHOD.matcher(line);
			if (!method.matches()) {
				continue;
			}
			String assemblyName = assemblyNamesById.get(method.group(1));
			if (assemblyName == null) {
				throw new IllegalArgumentException("Line " + (i + 1) + " of trace " + traceFileName
						+ " refers to the undeclared assembly " + method.group(1));
			}
			if (assemblyFilter.test(assemblyName)) {
				features.add(new ProfilerIdFeature(assemblyName, Integer.parseInt(method.group(2))));
			}
		}
		return features;
	}
}
