/*
 * Tests that an architecture in the editor's JSON form becomes a definition, is written as XML,
 * reads back to the same XML and is assessed like an uploaded one. EDITOR_JSON defines two
 * components with include patterns and two policies between them. The first test round-trips it
 * and annotates it with a small dependency scope before checking the assessment. The second test
 * points a policy at an unknown component and expects both the deserializer and the
 * ArchitectureInfo validator to reject it.
 */
package com.melnevo.index.architecture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.architecture.assessment.ArchitectureAnnotator;
import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.architecture.scope.ArchitectureDefinitionReader;
import org.solmerio.engine.commons.architecture.EAssessmentType;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo.DependencyPolicyInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.collections.ListMap;

/** Tests writing editor architectures as XML and assessing them as an uploaded architecture is. */
class ArchitectureEditorUtilsTest {

	/** An editor architecture: component A must not depend on B, B may depend on A. */
	private static final String EDITOR_JSON = """
			{"root": {"name": "arch.architecture", "position": {"x": 0, "y": 0},
			  "dimension": {"width": 0, "height": 0}, "matchedTypes": {}, "overlapWarnings": [],
			  "subComponents": [
			    {"name": "A", "position": {"x": 10, "y": 20}, "dimension": {"width": 100, "height": 50},
			     "matchedTypes": {}, "overlapWarnings": [], "stereotype": "NONE",
			     "codeMappings": [["include", "com\\\\.a\\\\..*"]]},
			    {"name": "B & C", "position": {"x": 10, "y": 90}, "dimension": {"width": 100, "height": 50},
			     "matchedTypes": {}, "overlapWarnings": [], "codeMappings": [["include", "com\\\\.b\\\\..*"]]}]},
			 "policies": [{"from": "A", "to": "B & C", "policyType": "DENY", "points": []},
			   {"from": "B & C", "to": "A", "policyType": "ALLOW", "points": []}],
			 "scopeIncludePattern": "com\\\\..*", "findingCreation": "VIOLATIONS"}
			""";

	@Test
	void uploadedEditorArchitectureIsStoredAsReadableXmlAndAssessed() throws SolmeRioException {
		// In the text block four backslashes become two in the JSON, which JSON decodes to one, so
		// the patterns arrive as regexes such as com\.a\..* matching a literal dot.
		ArchitectureDefinition edited = ArchitectureEditorUtils.deserializeArchitectureDefinition(EDITOR_JSON);
		String xml = ArchitectureEditorUtils.architectureDefinitionToXML(edited, new PublicProjectId("p"));

		// The definition is read under the same name as the editor root, arch.architecture.
		ArchitectureDefinition architecture = ArchitectureDefinitionReader.read("arch.architecture", xml);
		// re-serializing what was read gives the same text, so an unchanged upload is recognized
		assertEquals(xml, ArchitectureEditorUtils.architectureDefinitionToXML(architecture, new PublicProjectId("p")));
		// A's y position was 20 in the JSON, so positions survive the trip through XML.
		assertEquals(20, architecture.getComponentByName("A").getPosition().y);

		ListMap<String, ElementLocation> aDependencies = new ListMap<>();
		// com.a.X depends on com.b.Y with no source locations; com.b.Y depends on nothing.
		aDependencies.addAll("com.b.Y", List.of());
		// org.Other matches neither component's include pattern, so it belongs to no component.
		Map<String, ListMap<String, ElementLocation>> scope = Map.of("com.a.X", aDependencies, "com.b.Y",
				new ListMap<>(), "org.Other", new ListMap<>());
		ListMap<String, String> typeToFiles = new ListMap<>();
		typeToFiles.add("com.a.X", "src/a/X.java");
		typeToFiles.add("com.b.Y", "src/b/Y.java");
		// Annotation writes the assessment result into the architecture before it is converted to
		// assessment info below.
		new ArchitectureAnnotator(architecture, scope).annotateArchitectureWithResult(typeToFiles);

		ArchitectureAssessmentInfo assessment = ArchitectureAssessmentInfoUtils.convertToAssessmentInfo(architecture,
				ITypeToFileLookup.create(architecture, typeToFiles));
		// The one violation is the dependency from com.a.X in A to com.b.Y in B & C, which the
		// DENY policy forbids.
		assertEquals(1, assessment.getViolationCount());
		assertEquals("src/a/X.java", assessment.getRoot().getSubComponents().get(0).getMatchedTypes().get("com.a.X"));
		DependencyPolicyInfo denied = assessment.getPolicies().get(0);
		// Policy 0 is the DENY policy from A to B & C; the actual dependency crossing it makes it
		// INVALID.
		assertEquals(EAssessmentType.INVALID, denied.getAssessmentType());
		assertEquals("com.b.Y", denied.getDependencies().get(0).getTo());
		// Policy 1 allows B & C to depend on A, but no com.b type depends on a com.a type, so the
		// allowance is unnecessary.
		assertEquals(EAssessmentType.UNNECESSARY, assessment.getPolicies().get(1).getAssessmentType());
	}

	@Test
	void rejectsEditorArchitectureWithPolicyToUnknownComponent() throws SolmeRioException {
		// Only the second policy has "to": "A", so this changes exactly its target to a component
		// that does not exist.
		String json = EDITOR_JSON.replace("\"to\": \"A\"", "\"to\": \"Missing\"");
		assertThrows(SolmeRioException.class, () -> ArchitectureEditorUtils.deserializeArchitectureDefinition(json));
		// Plain JSON deserialization into ArchitectureInfo is expected to succeed, so the unknown
		// target must be caught by validate.
		ArchitectureInfo info = org.solmerio.engine.commons.util.JsonUtils.deserializeFromJson(json,
				ArchitectureInfo.class);
		assertThrows(SolmeRioException.class, () -> ArchitectureInfoUtils.validate(info));
	}
}
