/*
 * Sets up an in-memory index layer and saves a schema that lists QualityReportsIndex as a project
 * entry, then opens the index. It then takes one report through storeReport, getQualityReport and
 * removeReport. Slides are placed with addSlide and insertSlide, and their order is checked by id
 * after the report is read back.
 */
package com.melnevo.index.quality_report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;

import com.melnevo.index.quality_report.slides.MetricBarChartSlide;
import com.melnevo.index.quality_report.slides.ProjectBranchPath;
import com.melnevo.index.quality_report.slides.TitleSlide;

/** Tests storing quality reports with their slides. */
class QualityReportsIndexTest {

	/** A stored report is read back with its slides in order; removed reports are gone. */
	@Test
	void storesReportsWithSlides() throws Exception {
		LocalMessageBroker messageBroker = new LocalMessageBroker();
		IndexLayer indexLayer = new IndexLayer(new InMemoryStorageSystemProvider(),
				StorageCacheRegistry.createCacheProvider(messageBroker), messageBroker);
		// The schema is saved to the raw global storage before openGlobalIndex is called, so the
		// storage carries the entry for QualityReportsIndex when the index is opened.
		IndexSchema.builder().updateProjectEntries(List.of(QualityReportsIndex.class)).build()
				.save(indexLayer.openRawGlobalStorageSystem());
		QualityReportsIndex index = indexLayer.openGlobalIndex(QualityReportsIndex.class);

		ReportProfile profile = new ReportProfile(new ProjectBranchPath(new PublicProjectId("p"), null, ""),
				"Project Default", new ReportProfile.TimestampWithType("date", 1),
				new ReportProfile.TimestampWithType("date", 2));
		QualityReport report = new QualityReport(new QualityReport.MetaInfo(null, "Weekly", "alice"), profile);
		TitleSlide title = new TitleSlide("Weekly", profile, "P");
		title.setId("id-0");
		MetricBarChartSlide chart = new MetricBarChartSlide();
		chart.setId("id-1");
		report.addSlide(chart);
		// The chart is added first and the title is then inserted at position 0, so the expected
		// order is title id-0 at 0 and chart id-1 at 1, as asserted after the read.
		report.insertSlide(title, 0);
		String id = index.generateIdForNewReport();
		// The id from generateIdForNewReport goes into the meta info before storing, because the
		// read and the removal below look the report up by that id.
		report.getMetaInfo().setId(id);
		index.storeReport(report);

		QualityReport stored = index.getQualityReport(id);
		assertEquals("Weekly", stored.getMetaInfo().getName());
		assertEquals(0, stored.getSlideIndex("id-0"));
		assertEquals(1, stored.getSlideIndex("id-1"));
		assertTrue(stored.getSlides().get(1) instanceof MetricBarChartSlide);
		stored.removeSlide("id-0");
		// Once id-0 is removed from the read-back report, getSlideIndex answers -1 for that id.
		assertEquals(-1, stored.getSlideIndex("id-0"));
		// A second generated id must differ from the one already taken by the stored report.
		assertNotEquals(id, index.generateIdForNewReport());

		index.removeReport(stored);
		// After removeReport, a read of the same id yields null instead of failing.
		assertNull(index.getQualityReport(id));
	}
}
