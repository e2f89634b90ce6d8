package com.melnevo.service.audit.latex;

import com.melnevo.service.audit.EAuditExportLanguage;
import com.melnevo.service.audit.EAuditMessageKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class of the creators of LaTeX tables for audit reports: one column per project (the main project first), one
 * row per metric.
 */
public abstract class LatexTableCreatorBase {

	/** The language of the table. */
	protected final EAuditExportLanguage language;

	/** The accessors of the projects, the main project first. */
	protected final List<ProjectDataAccessor> projectAccessors = new ArrayList<>();

	/** Constructor. */
	protected LatexTableCreatorBase(EAuditExportLanguage language, ProjectDataAccessor mainProjectAccessor,
			ProjectDataAccessor... subProjectAccessors) {
		this.language = language;
		projectAccessors.add(mainProjectAccessor);
		projectAccessors.addAll(Arrays.asList(subProjectAccessors));
	}

	/** Returns the caption of the table. */
	protected abstract String getCaption();

	/** Returns the rows of the table: the label and the value for each project. */
	protected abstract PairList<String, List<Object>> createRows() throws StorageException;

	/** Creates the LaTeX code of the table. */
	public String createTable() throws StorageException {
		StringBuilder latex = new StringBuilder("\\begin{table}[htbp]\n\\centering\n");
		latex.append("\\begin{tabular}{l").append("r".repeat(projectAccessors.size())).append("}\n\\hline\n");
		latex.append(escape(language.getMessage(EAuditMessageKey.METRIC)));
		for (ProjectDataAccessor accessor : projectAccessors) {
			latex.append(" & ").append(escape(accessor.getProjectName()));
		}
		latex.append(" \\\\\n\\hline\n");
		PairList<String, List<Object>> rows = createRows();
		for (int i = 0; i < rows.size(); i++) {
			latex.append(escape(rows.getFirst(i)));
			for (Object value : rows.getSecond(i)) {
				latex.append(" & ").append(escape(format(value)));
			}
			latex.append(" \\\\\n");
		}
		latex.append("\\hline\n\\end{tabular}\n");
		latex.append("\\caption{").append(escape(getCaption())).append("}\n\\end{table}");
		return latex.toString();
	}

	/** Formats a value: numbers with at most one decimal, missing values as "--". */
	private static String format(Object value) {
		if (value == null) {
			return "--";
		}
		if (value instanceof Double || value instanceof Float) {
			double number = ((Number) value).doubleValue();
			if (number == Math.rint(number)) {
				return String.valueOf((long) number);
			}
			return String.format(java.util.Locale.ROOT, "%.1f", number);
		}
		return String.valueOf(value);
	}

	/** Escapes the LaTeX special characters of the text. */
	protected static String escape(String text) {
		StringBuilder escaped = new StringBuilder();
		for (char c : text.toCharArray()) {
			switch (c) {
			case '\\' -> escaped.append("\\textbackslash{}");
			case '&', '%', '$', '#', '_', '{', '}' -> escaped.append('\\').append(c);
			case '~' -> escaped.append("\\textasciitilde{}");
			case '^' -> escaped.append("\\textasciicircum{}");
			default -> escaped.append(c);
			}
		}
		return escaped.toString();
	}
}
