/*
 * Describes one row of the Test Gap metric table: a relative path, its resource type, whether it
 * is test code, and the figure values computed for it. The server builds rows from a
 * SinglePathDescriptor, which delegates to the Jackson constructor, so both paths share one
 * initialization.
 */
package com.melnevo.service.testgap.table;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.service.metrics.table.SinglePathDescriptor;
import com.melnevo.service.metrics.table.TableEntryBase;

import java.util.Collection;
import java.util.List;

import org.solmerio.engine.index.resource.utils.EResourceType;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Represents a row in the Test Gap metric table, i.e. the test gap metrics of one path.
 */
@ExportToTypeScript
public class TgaTableEntry extends TableEntryBase<TgaValueEntry> {

	@JsonProperty("metrics")
	public final List<TgaValueEntry> metrics;

	/** Constructor used by Jackson */
	@JsonCreator
	public TgaTableEntry(@JsonProperty("relativePath") String relativePath,
			@JsonProperty("metrics") List<TgaValueEntry> values,
			@JsonProperty("resourceType") EResourceType resourceType,
			@JsonProperty("isTest") boolean isTest) {
		super(relativePath, resourceType);
		this.metrics = values;
		// The base constructor takes only the path and resource type, so the inherited isTest flag
		// is set here afterwards.
		this.isTest = isTest;
	}

	/** Constructor used by server */
	public TgaTableEntry(SinglePathDescriptor pathDescriptor, List<TgaValueEntry> values, boolean isTest) {
		// Splits the descriptor into the relative path and resource type that the Jackson
		// constructor expects.
		this(pathDescriptor.getRelativePath(), values, pathDescriptor.getResourceType(), isTest);
	}

	@Override
	protected Collection<TgaValueEntry> getMetrics() {
		// Hands the base class the list given to the constructor.
		return metrics;
	}

}
