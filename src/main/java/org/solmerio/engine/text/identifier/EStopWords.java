package org.solmerio.engine.text.identifier;

import java.util.Locale;
import java.util.Set;

/** Stop words of natural languages: frequent words that carry no meaning of their own. */
public enum EStopWords {

	/** English stop words. */
	ENGLISH("a", "about", "above", "after", "again", "against", "all", "am", "an", "and", "any", "are", "as", "at",
			"be", "because", "been", "before", "being", "below", "between", "both", "but", "by", "can", "could", "did",
			"do", "does", "doing", "down", "during", "each", "few", "for", "from", "further", "had", "has", "have",
			"having", "he", "her", "here", "hers", "herself", "him", "himself", "his", "how", "i", "if", "in", "into",
			"is", "it", "its", "itself", "just", "me", "more", "most", "my", "myself", "no", "nor", "not", "now", "of",
			"off", "on", "once", "only", "or", "other", "our", "ours", "ourselves", "out", "over", "own", "same",
			"she", "should", "so", "some", "such", "than", "that", "the", "their", "theirs", "them", "themselves",
			"then", "there", "these", "they", "this", "those", "through", "to", "too", "under", "until", "up", "very",
			"was", "we", "were", "what", "when", "where", "which", "while", "who", "whom", "why", "will", "with",
			"would", "you", "your", "yours", "yourself", "yourselves"),

	/** German stop words. */
	GERMAN("aber", "alle", "als", "am", "an", "auch", "auf", "aus", "bei", "bin", "bis", "bist", "da", "damit",
			"dann", "das", "dass", "dem", "den", "der", "des", "die", "dies", "diese", "dieser", "doch", "du", "durch",
			"ein", "eine", "einem", "einen", "einer", "eines", "er", "es", "für", "hat", "hatte", "ich", "ihr", "im",
			"in", "ist", "ja", "kann", "mit", "muss", "nach", "nicht", "noch", "nur", "ob", "oder", "ohne", "sein",
			"sich", "sie", "sind", "so", "über", "um", "und", "uns", "unter", "vom", "von", "vor", "war", "was",
			"weil", "wenn", "wie", "wir", "wird", "zu", "zum", "zur");

	/** The stop words, in lower case. */
	private final Set<String> words;

	EStopWords(String... words) {
		this.words = Set.of(words);
	}

	/** Whether the word (in any case) is a stop word of this language. */
	public boolean isStopWord(String word) {
		return words.contains(word.toLowerCase(Locale.ROOT));
	}

	/** Whether the word (in any case) is a stop word of any language. */
	public static boolean isAnyStopWord(String word) {
		for (EStopWords stopWords : values()) {
			if (stopWords.isStopWord(word)) {
				return true;
			}
		}
		return false;
	}
}
