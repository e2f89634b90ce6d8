package org.solmerio.engine.service.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.galriro.check.framework.scanner.ELanguage;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.resource.FormattedTokenElementInfo;
import org.solmerio.engine.index.resource.FormattedTokenElementInfo.CodeLink;
import org.solmerio.engine.index.shared.TokenElementInfo;

/** Tests the code links the content endpoint adds to formatted elements. */
class TokenElementServiceUtilsTest {

	/** Calls link to the declaration of their method and uses of attributes to their definition. */
	@Test
	void codeLinksToDeclarationsInTheSameFile() throws ReflectiveOperationException {
		String code = """
				class A {
				  int count;
				  void inc() {
				    count++;
				  }
				  void run() {
				    inc();
				  }
				}
				""";
		TokenElementInfo element = TokenElementInfo.createWithPreprocessing("src/A.java", ELanguage.JAVA, false, code,
				new ArrayList<>(), List.of(), null);

		FormattedTokenElementInfo info = TokenElementServiceUtils.createFormattedElementInfo(element, null, null,
				Set.of());

		List<String> links = new ArrayList<>();
		for (CodeLink link : getCodeLinks(info)) {
			links.add(code.substring(link.startOffset(), link.endOffset()) + "@" + link.startOffset() + "->"
					+ link.targetUniformPath() + ":" + link.targetLine());
		}
		assertEquals(List.of("inc@" + code.indexOf("inc();") + "->src/A.java:3",
				"count@" + code.indexOf("count++") + "->src/A.java:2"), links);
	}

	/** Returns the code links of the element (they are only exposed as JSON property). */
	@SuppressWarnings("unchecked")
	private static List<CodeLink> getCodeLinks(FormattedTokenElementInfo info) throws ReflectiveOperationException {
		Field field = FormattedTokenElementInfo.class.getDeclaredField("codeLinks");
		field.setAccessible(true);
		return (List<CodeLink>) field.get(info);
	}
}
