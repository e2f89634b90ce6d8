package com.melnevo.index.testgap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ScannerUtils;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.analysis.structure.MethodMetricAnalyzerBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.sourcecode.shallowparser.ShallowParserUtils;

/** Tests how the methods of a changed file are told apart: moved, changed or added. */
class MethodInfoSynchronizerTest {

	private static final String TEXT = "class A {\n\tint f() {\n\t\treturn 1;\n\t}\n"
			+ "\tint g() {\n\t\treturn 2;\n\t}\n}\n";

	private static final CommitDescriptor FIRST = new CommitDescriptor("main", 100);

	private static final CommitDescriptor SECOND = new CommitDescriptor("main", 200);

	/**
	 * A method that only moved keeps its latest change, one whose code differs is changed at the commit, both with
	 * their old version as predecessor; a second namesake is added without predecessor.
	 */
	@Test
	void movedChangedAndAddedMethods() throws Exception {
		List<MethodInfo> first = update(TEXT, null, FIRST);
		List<MethodInfo> second = update(
				"// moved\n" + TEXT.replace("return 2", "return 3").replace("}\n}\n", "}\n\tint f() {}\n}\n"), first,
				SECOND);

		assertEquals(3, second.size());
		MethodInfo movedF = second.get(0);
		assertEquals(100, movedF.getLastChangedTimestamp());
		assertEquals(MethodInfoIndex.makeKeyFromPathAndRegion("A.java", first.get(0).getRegion()),
				movedF.getPredecessors().getSecond(0));
		MethodInfo changedG = second.get(1);
		assertEquals(200, changedG.getLastChangedTimestamp());
		assertEquals(FIRST, changedG.getPredecessors().getFirst(0));
		MethodInfo addedF = second.get(2);
		assertEquals(200, addedF.getLastChangedTimestamp());
		assertTrue(addedF.getPredecessors().isEmpty());
	}

	private static List<MethodInfo> update(String text, List<MethodInfo> oldMethods, CommitDescriptor commit)
			throws Exception {
		return MethodInfoSynchronizer.updateMethods("A.java", oldMethods,
				MethodMetricAnalyzerBase.listMethods(ShallowParserUtils.createParser(ELanguage.JAVA)
						.parseTopLevel(ScannerUtils.getTokens(text, ELanguage.JAVA, "A.java"))),
				commit);
	}
}
