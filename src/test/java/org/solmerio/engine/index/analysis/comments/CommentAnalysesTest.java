/*
 * Checks that one fixed Java source yields the expected comment types and the findings built on
 * them, and that the completeness assessor and findings analyzer pick the selected entities. The
 * first test creates one classification cache and passes it to both finding analyses, so they read
 * the same classified comments. The completeness test parses a fresh element for each analyzer,
 * and the last test parses a source whose method carries an annotation with an argument.
 */
package org.solmerio.engine.index.analysis.comments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.analysis.comments.ClassifiedComment.ECommentType;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/** Tests comment classification, the finding analyses and comment completeness. */
class CommentAnalysesTest {

	private static final String CODE = """
			/* Copyright 2020 ACME */
			package a;

			/** Documented class holding values. */
			public class Store {

				/** Store. */
				public int store;

				public void load() {
					// x = compute(y);
					// TODO: remove this
					store++;
				}
			}
			""";

	/**
	 * Parses CODE again on each call, so every test and analyzer gets its own element instead of
	 * sharing one.
	 */
	private static TokenElementInfo element() {
		return TokenElementInfo.createWithPreprocessing("src/Store.java", ELanguage.JAVA, false, CODE,
				new ArrayList<>(), new ArrayList<>(), null);
	}

	@Test
	void classifiesCommentsAndCreatesFindings() {
		TokenElementInfo element = element();
		CommentClassificationCache cache = new CommentClassificationCache();
		// The expected types follow the order of the comments in CODE; both doc comments count as
		// INTERFACE.
		assertEquals(
				List.of(ECommentType.COPYRIGHT, ECommentType.INTERFACE, ECommentType.INTERFACE,
						ECommentType.COMMENTED_OUT_CODE, ECommentType.TASK),
				cache.getClassifiedComments(element).stream().map(ClassifiedComment::getType).toList());

		TrivialInterfaceCommentAnalysis trivial = new TrivialInterfaceCommentAnalysis();
		trivial.performAnalysis(List.of(element), cache);
		List<IndexFinding> trivialFindings = trivial.getFindings().getCollectionOrEmpty("src/Store.java");
		assertEquals(1, trivialFindings.size());
		assertEquals(7, ((TextRegionLocation) trivialFindings.get(0).getLocation()).getRawStartLine());

		CommentedOutCodeAnalysis commentedOutCode = new CommentedOutCodeAnalysis();
		commentedOutCode.performAnalysis(List.of(element), cache);
		assertEquals(1, commentedOutCode.getFindings().getCollectionOrEmpty("src/Store.java").size());
	}

	@Test
	void assessesCompletenessOfSelectedEntities() throws Exception {
		// The selection matches the class, the field and load(). The two documented ones count as
		// green in the overall assessment, and load() is the one red entry among methods.
		CommentCompletenessAssessor assessor = new CommentCompletenessAssessor(true, "public & (type | method | attribute)",
				false);
		assessor.performAnalysis(List.of(element()));
		assertEquals(2, assessor.getAssessments().get("comment-completeness").get("src/Store.java")
				.getColorFrequency(ETrafficLightColor.GREEN));
		assertEquals(1, assessor.getAssessments().get("comment-completeness-methods").get("src/Store.java")
				.getColorFrequency(ETrafficLightColor.RED));

		// The selection excludes constructors, so load() is the only public method it matches.
		CommentCompletenessFindingsAnalyzer findings = new CommentCompletenessFindingsAnalyzer(true,
				"public & method & !subtype(constructor)", false);
		findings.performAnalysis(List.of(element()));
		assertEquals("Interface comment missing for load",
				findings.getFindings().getCollectionOrEmpty("src/Store.java").get(0).getMessage());

		// The selection lacks its closing parenthesis, so constructing or running the assessor
		// must throw.
		assertThrows(SolmeRioException.class,
				() -> new CommentCompletenessAssessor(true, "public & (type", false).performAnalysis(List.of()));
	}

	/** The modifiers behind an annotation with arguments select the method. */
	@Test
	void selectsPublicMethodBehindAnnotationWithArguments() throws Exception {
		// The annotation with a parenthesized argument sits right before "public", so it must not
		// hide that modifier from the selection.
		TokenElementInfo element = TokenElementInfo.createWithPreprocessing("src/Old.java", ELanguage.JAVA, false,
				"class Old {\n\t@SuppressWarnings(\"unused\")\n\tpublic void load() {\n\t}\n}\n", new ArrayList<>(),
				new ArrayList<>(), null);
		CommentCompletenessFindingsAnalyzer findings = new CommentCompletenessFindingsAnalyzer(true, "public & method",
				false);
		findings.performAnalysis(List.of(element));
		assertEquals("Interface comment missing for load",
				findings.getFindings().getCollectionOrEmpty("src/Old.java").get(0).getMessage());
	}
}
