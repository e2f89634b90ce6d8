package com.melnevo.service.audit;

import java.util.EnumMap;
import java.util.Map;

/** The languages of the audit exports with the texts in them. */
public enum EAuditExportLanguage {

	/** English. */
	ENGLISH("Application code", "Test code", "All code", "Metric", "Files", "Lines of code", "Findings",
			"Files with findings", "Cloning", "Clone classes", "Longest clone (units)", "Most clone instances",
			"Comment Completeness", "Copyright findings", "Task age median (months)", "Mean task age (months)"),

	/** German. */
	GERMAN("Anwendungscode", "Testcode", "Gesamter Code", "Metrik", "Dateien", "Codezeilen", "Befunde",
			"Dateien mit Befunden", "Redundanz", "Klonklassen", "Längster Klon (Einheiten)",
			"Meiste Klon-Instanzen", "Kommentarvollständigkeit", "Copyright-Befunde", "Median Aufgabenalter (Monate)",
			"Mittleres Aufgabenalter (Monate)");

	/** The texts by key. */
	private final Map<EAuditMessageKey, String> messages = new EnumMap<>(EAuditMessageKey.class);

	/** Constructor with the texts in the order of the keys. */
	EAuditExportLanguage(String... texts) {
		for (EAuditMessageKey key : EAuditMessageKey.values()) {
			messages.put(key, texts[key.ordinal()]);
		}
	}

	/** Returns the text of the key in this language. */
	public String getMessage(EAuditMessageKey key) {
		return messages.get(key);
	}
}
