/*
 * Rejects an architecture from the editor with a SolmeRioException at the first broken rule. It
 * walks the components returned by the root's getSubComponentsRecursively, collecting their names
 * and checking each code mapping as it goes. Only then does it check every policy's endpoints
 * against the collected names. The name set must be complete before the policy loop runs, so the
 * two loops must stay in this order.
 */
package com.melnevo.index.architecture;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo.ArchitectureComponentInfo;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo.DependencyPolicyInfo;

/** Checks of architectures sent by the architecture editor. */
public class ArchitectureInfoUtils {

	/**
	 * Validates the architecture: it needs a root, unique component names, valid code mapping patterns and policies
	 * between existing components.
	 */
	public static void validate(ArchitectureInfo architecture) throws SolmeRioException {
		// The walk starts at the root, so a null architecture or a null root fails before any
		// other check.
		if (architecture == null || architecture.getRoot() == null) {
			throw new SolmeRioException("No architecture given");
		}
		Set<String> names = new HashSet<>();
		for (ArchitectureComponentInfo component : architecture.getRoot().getSubComponentsRecursively()) {
			if (component.name == null || component.name.isEmpty()) {
				throw new SolmeRioException("Architecture contains a component without name");
			}
			// HashSet.add returns false for a name already seen, so the second component with a
			// repeated name fails.
			if (!names.add(component.name)) {
				throw new SolmeRioException("Component name '" + component.name + "' is used more than once");
			}
			for (String[] codeMapping : component.getCodeMappings()) {
				// A mapping must be a non-null pair; only its second entry is compiled as a
				// regular expression here.
				if (codeMapping == null || codeMapping.length != 2) {
					throw new SolmeRioException("Invalid code mapping in component '" + component.name + "'");
				}
				try {
					Pattern.compile(codeMapping[1]);
				} catch (PatternSyntaxException e) {
					throw new SolmeRioException("Invalid code mapping pattern '" + codeMapping[1] + "' in component '"
							+ component.name + "': " + e.getMessage(), e);
				}
			}
		}
		for (DependencyPolicyInfo policy : architecture.getPolicies()) {
			// Null or empty names were already rejected, so a policy with a null endpoint also
			// fails this lookup.
			if (!names.contains(policy.getFrom()) || !names.contains(policy.getTo())) {
				throw new SolmeRioException(
						"Policy from '" + policy.getFrom() + "' to '" + policy.getTo() + "' refers to an unknown component");
			}
		}
	}
}
