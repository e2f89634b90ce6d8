/*
 * Reads an architecture written in XML, maps file paths to its components and assesses the
 * dependencies between them. The definition limits its scope to paths under "src/", has two
 * components with include and exclude regexes, and has one policy allowing UI to depend on Core.
 * The mapper and the assessor work from the same parsed definition, and the assessor receives type
 * dependencies as a map from source paths to target paths.
 */
package org.solmerio.engine.architecture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.architecture.assessment.ArchitectureAssessor;
import org.solmerio.engine.architecture.assessment.TypeToComponentMapper;
import org.solmerio.engine.architecture.assessment.shared.Dependency;
import org.solmerio.engine.architecture.assessment.shared.TypeDependency;
import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.architecture.scope.ArchitectureDefinitionReader;
import org.solmerio.engine.commons.architecture.EAssessmentType;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.SetMap;

/** Tests reading an architecture, mapping types to components and assessing dependencies. */
class ArchitectureAssessmentTest {

	/**
	 * In the text block "\\." becomes the regex "\.", a literal dot, so only paths ending in
	 * "Test.java" are excluded from Core.
	 */
	private static final String ARCHITECTURE = """
			<architecture scope-include="src/.*">
			  <component name="UI">
			    <code-mapping type="include" regex="src/ui/.*"/>
			  </component>
			  <component name="Core">
			    <code-mapping type="include" regex="src/core/.*"/>
			    <code-mapping type="exclude" regex=".*Test\\.java"/>
			  </component>
			  <policy source="UI" target="Core" type="allow"/>
			</architecture>
			""";

	@Test
	void mapsTypesAndAssessesDependencies() throws Exception {
		ArchitectureDefinition architecture = ArchitectureDefinitionReader.read("arch/a.architecture", ARCHITECTURE);

		TypeToComponentMapper mapper = new TypeToComponentMapper(architecture);
		// "lib/X.java" lies outside the scope and is not reported. "src/core/ModelTest.java" is in
		// scope but excluded from Core and included by no other component, so it is the only
		// unmatched type.
		mapper.map(List.of("src/ui/View.java", "src/core/Model.java", "src/core/ModelTest.java", "lib/X.java"));
		assertEquals("UI", mapper.getMappedComponentForType("src/ui/View.java").getName());
		assertEquals("Core", mapper.getMappedComponentForType("src/core/Model.java").getName());
		assertEquals(List.of("src/core/ModelTest.java"), mapper.getUnmatchedTypes());

		SetMap<String, String> typeDependencies = new SetMap<>();
		typeDependencies.add("src/ui/View.java", "src/core/Model.java");
		typeDependencies.add("src/core/Model.java", "src/ui/View.java");
		// View to Model is valid under the allow policy, while Model to View has no policy from
		// Core to UI and is invalid. Collectors.toMap would throw on a repeated source, and each
		// source type appears only once here.
		ArchitectureAssessor assessor = new ArchitectureAssessor(architecture, typeDependencies, null);
		Map<String, EAssessmentType> assessments = assessor.getAllDependencies().stream()
				.flatMap(dependency -> dependency.getTypeDependencies().stream())
				.collect(Collectors.toMap(TypeDependency::getSource, TypeDependency::getAssessment));
		assertEquals(EAssessmentType.VALID, assessments.get("src/ui/View.java"));
		assertEquals(EAssessmentType.INVALID, assessments.get("src/core/Model.java"));
		assertEquals(List.of("UI", "Core"),
				assessor.getAllDependencies().stream().map(Dependency::getSource).map(c -> c.getName()).toList());
	}

	@Test
	void rejectsPolicyToUnknownComponent() {
		// The policy's target "B" names no declared component, so reading fails.
		assertThrows(SolmeRioException.class, () -> ArchitectureDefinitionReader.read("b.architecture",
				"<architecture><component name=\"A\"/><policy source=\"A\" target=\"B\"/></architecture>"));
	}
}
