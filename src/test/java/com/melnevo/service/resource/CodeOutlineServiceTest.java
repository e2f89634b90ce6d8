package com.melnevo.service.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.resource.FormattedTokenElementInfo;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * The content with tokens and the code outline of small C, Java and ABAP files, computed as the content index holds
 * them (scanned and parsed by the language engine's stand-in) and as the content and outline endpoints render them.
 */
class CodeOutlineServiceTest {

	private static final String C_CODE = """
			#include <stdio.h>
			#define GREETING "hi"
			struct point { int x; int y; };
			static int twice(int v) {
			  return 2 * v; /* double */
			}
			int main(void) {
			  printf(GREETING);
			  return twice(3);
			}
			""";

	private static final String JAVA_CODE = """
			package p;
			// A class
			public class A {
			  private String name = "a";
			  public String greet(int times) {
			    if (times > 1) { return "hi " + name; }
			    return "hi";
			  }
			  class Inner { void run() { } }
			}
			""";

	private static final String ABAP_CODE = """
			REPORT zprog.
			* A comment
			DATA lv_text TYPE string VALUE 'hello'.
			FORM say USING iv_text TYPE string.
			  WRITE / iv_text. " inline
			ENDFORM.
			""";

	/** The content endpoint's styled tokens cover the whole file and classify its tokens. */
	@Test
	void contentShowsTheTokensOfTheFile() throws Exception {
		List<String> cTokens = styledTokens("src/a.c", ELanguage.C, C_CODE);
		assertTrue(cTokens.containsAll(List.of("#include <stdio.h>:special", "#define GREETING \"hi\":special",
				"struct:keyword", "twice:identifier", "/* double */:comment", "2:literal", "*:operator")), cTokens::toString);

		List<String> javaTokens = styledTokens("src/A.java", ELanguage.JAVA, JAVA_CODE);
		assertTrue(javaTokens.containsAll(List.of("class:keyword", "A:identifier", "// A class:comment",
				"\"hi \":literal", ">:operator", "{:delimiter")), javaTokens::toString);

		List<String> abapTokens = styledTokens("src/zprog.abap", ELanguage.ABAP, ABAP_CODE);
		assertTrue(abapTokens.containsAll(List.of("* A comment:comment", "'hello':literal", "\" inline:comment",
				"lv_text:identifier")), abapTokens::toString);
	}

	/** Types with their attributes and methods for C and Java, nested as in the file; the forms of ABAP. */
	@Test
	void outlineShowsTheEntitiesOfTheFile() {
		assertEquals("""
				[TYPE point on line 3
				  ATTRIBUTE x on line 3
				  ATTRIBUTE y on line 3
				, METHOD twice on line 4
				, METHOD main on line 7
				]""", outline("src/a.c", ELanguage.C, C_CODE).toString());
		assertEquals("""
				[TYPE A on line 3
				  ATTRIBUTE name on line 4
				  METHOD greet on line 5
				  TYPE Inner on line 9
				    METHOD run on line 9
				]""", outline("src/A.java", ELanguage.JAVA, JAVA_CODE).toString());
		assertEquals("[METHOD say on line 4\n]", outline("src/zprog.abap", ELanguage.ABAP, ABAP_CODE).toString());
	}

	/** The element with its parsed entities is written as JSON without its entity tree (which links back up). */
	@Test
	void contentOfParsedFileIsWrittenAsJson() throws Exception {
		TokenElementInfo element = createElement("src/A.java", ELanguage.JAVA, JAVA_CODE);
		assertFalse(element.getShallowEntitiesWithPreprocessorTokens().isEmpty());
		JsonNode node = JsonUtils.deserializeFromJson(
				JsonUtils.serializeToJSON(new FormattedTokenElementInfo(element, Set.of())));
		assertEquals(JAVA_CODE, node.get("text").asText());
		assertFalse(node.has("shallowEntitiesWithPreprocessorTokens"));
	}

	/**
	 * Returns the tokens of the formatted element as the endpoint writes them ("text:style"), checking that they
	 * leave only whitespace of the file uncovered.
	 */
	private static List<String> styledTokens(String path, ELanguage language, String code) throws Exception {
		JsonNode node = JsonUtils.deserializeFromJson(JsonUtils
				.serializeToJSON(new FormattedTokenElementInfo(createElement(path, language, code), Set.of())));
		JsonNode tokens = node.get("formattedTokens");
		List<String> shown = new ArrayList<>();
		StringBuilder uncovered = new StringBuilder(code);
		for (int i = 0; i < tokens.size(); i += 3) {
			int start = tokens.get(i).asInt();
			int end = tokens.get(i + 1).asInt();
			shown.add(code.substring(start, end) + ":"
					+ node.get("styles").get(tokens.get(i + 2).asInt()).get("name").asText());
			for (int offset = start; offset < end; offset++) {
				uncovered.setCharAt(offset, ' ');
			}
		}
		assertTrue(uncovered.toString().isBlank(), uncovered::toString);
		return shown;
	}

	/** Returns the outline the endpoint creates for the file. */
	private static List<CodeOutlineService.OutlineElement> outline(String path, ELanguage language, String code) {
		List<ShallowEntity> entities = createElement(path, language, code).getShallowEntitiesWithoutPreprocessorTokens();
		if (entities == null) {
			return List.of();
		}
		CodeOutlineService.OutlineElementCreator creator = new CodeOutlineService.OutlineElementCreator();
		ShallowEntity.traverse(entities, creator);
		return creator.getElements();
	}

	/** Creates the element as the content index stores it. */
	private static TokenElementInfo createElement(String path, ELanguage language, String code) {
		return TokenElementInfo.createWithLocalPreprocessing(path, language, false, code, new ArrayList<>(), List.of());
	}
}
