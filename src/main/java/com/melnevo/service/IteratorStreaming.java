package com.melnevo.service;

import jakarta.ws.rs.core.StreamingOutput;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.StorageIterator;

public class IteratorStreaming {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Creates a streaming output that writes the elements of the given {@link StorageIterator} as a JSON array,
	 * streaming the results from the database to the client to avoid unnecessary memory allocation.
	 */
	public static <T> @NonNull StreamingOutput createJsonStreamFromStorageIterator(
			StorageIterator<T> resultsIterator) {

		return output -> {
			try {
				output.write("[\n".getBytes(StandardCharsets.UTF_8));
				while (resultsIterator.hasNext()) {
					T element = resultsIterator.next();
					JsonUtils.getObjectMapper().writer().writeValue(output, element);
					// A comma is written only when another element follows, so there is no
					// trailing comma. An empty iterator yields "[\n]\n".
					if (resultsIterator.hasNext()) {
						output.write(",".getBytes(StandardCharsets.UTF_8));
					}
					output.write("\n".getBytes(StandardCharsets.UTF_8));
				}
				output.write("]\n".getBytes(StandardCharsets.UTF_8));
			} catch (StorageException e) {
				LOGGER.error("Streaming test minimization job results failed.", e);
				throw new IOException("Streaming test minimization job results failed.", e);
			}
		};
	}
}
