package com.melnevo.index.utils;

import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.StringWriter;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.util.MoreMediaTypes;
import org.solmerio.engine.service.api.util.ResponseUtils;
import org.supercsv.io.CsvListWriter;
import org.supercsv.prefs.CsvPreference;

/** Utilities for services that answer with CSV data. */
public class CsvServiceUtils {

	/** Writes the CSV data into a CSV file download response; ".csv" is appended to the file name if missing. */
	public static Response createCsvResponse(String fileName, ICsvDataWriter dataWriter) throws StorageException {
		if (!fileName.endsWith(".csv")) {
			fileName += ".csv";
		}
		return ResponseUtils.getFileDownloadResponse(createCsvString(dataWriter), MoreMediaTypes.TEXT_CSV_TYPE,
				fileName);
	}

	/** Returns the CSV data written by the data writer (comma-separated, standard quoting). */
	public static String createCsvString(ICsvDataWriter dataWriter) throws StorageException {
		StringWriter stringWriter = new StringWriter();
		try (CsvListWriter csvListWriter = new CsvListWriter(stringWriter, CsvPreference.STANDARD_PREFERENCE)) {
			dataWriter.write(csvListWriter);
		} catch (IOException e) {
			throw new StorageException("Could not write CSV data: " + e.getMessage(), e);
		}
		return stringWriter.toString();
	}

	/** Writes CSV data. */
	@FunctionalInterface
	public interface ICsvDataWriter {

		/** Writes the data to the writer. */
		void write(CsvListWriter csvListWriter) throws IOException, StorageException;
	}
}
