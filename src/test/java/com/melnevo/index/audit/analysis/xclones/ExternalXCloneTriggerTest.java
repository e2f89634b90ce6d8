/*
 * Tests that ExternalXCloneTrigger.detectClones, given project elements, external elements and a
 * minimum clone length, returns only clone classes with instances on both sides. BLOCK is placed
 * in two project files and one external file, while a second external file shares nothing with
 * them.
 */
package com.melnevo.index.audit.analysis.xclones;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;

/** Tests detecting clones between project code and external code. */
class ExternalXCloneTriggerTest {

	/** Twelve distinct statements. */
	private static final String BLOCK = """
					int x = 0;
					x += read();
					if (x > 3) y = true;
					log("value", x);
					y = check(x, null);
					count++;
					returnValue = x * 2;
					list.add(x);
					list.remove(0);
					String name = "n" + x;
					print(name);
					done = !y;
			""";

	private static TokenElementInfo element(String path, String text) {
		return TokenElementInfo.createWithPreprocessing(path, ELanguage.JAVA, false, text, new ArrayList<>(),
				new ArrayList<>(), null);
	}

	@Test
	void keepsOnlyClonesSharedBetweenProjectAndExternalCode() throws StorageException {
		// The two project files differ only in class and method names, so BLOCK is the only text
		// they share.
		TokenElementInfo project = element("src/A.java", "class A {\n\tvoid run() {\n" + BLOCK + "\t}\n}\n");
		TokenElementInfo projectCopy = element("src/B.java", "class B {\n\tvoid go() {\n" + BLOCK + "\t}\n}\n");
		TokenElementInfo unrelated = element("/ext/lib/C.java", "class C {\n\tvoid c() {\n\t\tother();\n\t}\n}\n");
		TokenElementInfo external = element("/ext/lib/D.java",
				"class D {\n\tint f;\n\tvoid d() {\n\t\tf++;\n" + BLOCK + "\t}\n}\n");

		// The minimum length of 10 lies below the twelve statements of BLOCK, so the shared block
		// qualifies.
		List<ExternalXCloneClass> cloneClasses = ExternalXCloneTrigger.detectClones(List.of(project, projectCopy),
				List.of(unrelated, external), 10);

		assertEquals(1, cloneClasses.size());
		ExternalXCloneClass cloneClass = cloneClasses.get(0);
		// Both project copies belong to the one clone class next to the external instance.
		assertEquals(2, cloneClass.getProjectClones().size());
		assertEquals("/ext/lib/D.java", cloneClass.getExternalClones().get(0).getUniformPath());
		assertEquals(5, cloneClass.getExternalClones().get(0).getStartLine());
		// project-only clones are not reported
		assertEquals(0, ExternalXCloneTrigger.detectClones(List.of(project, projectCopy), List.of(unrelated), 10)
				.size());
	}
}
