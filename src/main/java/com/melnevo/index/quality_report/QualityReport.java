package com.melnevo.index.quality_report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A quality report: its meta info, its profile and its ordered slides. */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public class QualityReport implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Id, name and author of the report. */
	@JsonProperty("metaInfo")
	private final MetaInfo metaInfo;

	/** The profile shared by all slides. */
	@JsonProperty("reportProfile")
	private final ReportProfile reportProfile;

	/** The slides in their order. */
	@JsonProperty("slides")
	private final List<ReportSlideBase<?, ?>> slides = new ArrayList<>();

	/** Constructor. */
	@JsonCreator
	public QualityReport(@JsonProperty("metaInfo") MetaInfo metaInfo,
			@JsonProperty("reportProfile") ReportProfile reportProfile) {
		this.metaInfo = metaInfo;
		this.reportProfile = reportProfile;
	}

	/** Returns {@link #metaInfo}. */
	public MetaInfo getMetaInfo() {
		return metaInfo;
	}

	/** Returns {@link #reportProfile}. */
	public ReportProfile getReportProfile() {
		return reportProfile;
	}

	/** Returns the slides. */
	public List<ReportSlideBase<?, ?>> getSlides() {
		return slides;
	}

	/** Appends the slide. */
	public void addSlide(ReportSlideBase<?, ?> slide) {
		slides.add(slide);
	}

	/** Inserts the slide at the position, clamped to the list's bounds. */
	public void insertSlide(ReportSlideBase<?, ?> slide, int position) {
		slides.add(Math.max(0, Math.min(position, slides.size())), slide);
	}

	/** Returns the index of the slide with the id, or -1. */
	public int getSlideIndex(String slideId) {
		for (int i = 0; i < slides.size(); i++) {
			if (slideId.equals(slides.get(i).getId())) {
				return i;
			}
		}
		return -1;
	}

	/** Replaces the slide with the given id. */
	public void setReportSlide(String slideId, ReportSlideBase<?, ?> slide) {
		int index = getSlideIndex(slideId);
		if (index >= 0) {
			slides.set(index, slide);
		}
	}

	/** Removes the slide with the given id, if present. */
	public void removeSlide(String slideId) {
		int index = getSlideIndex(slideId);
		if (index >= 0) {
			slides.remove(index);
		}
	}

	/** Id, name and author of a report. */
	@ExportToTypeScript
	public static class MetaInfo implements Serializable {

		private static final long serialVersionUID = 1L;

		@JsonProperty("id")
		private String id;

		@JsonProperty("name")
		private final String name;

		@JsonProperty("author")
		private final String author;

		/** Constructor. */
		@JsonCreator
		public MetaInfo(@JsonProperty("id") String id, @JsonProperty("name") String name,
				@JsonProperty("author") String author) {
			this.id = id;
			this.name = name;
			this.author = author;
		}

		/** Returns {@link #id}. */
		public String getId() {
			return id;
		}

		/** Sets {@link #id}. */
		public void setId(String id) {
			this.id = id;
		}

		/** Returns {@link #name}. */
		public String getName() {
			return name;
		}

		/** Returns {@link #author}. */
		public String getAuthor() {
			return author;
		}
	}
}
