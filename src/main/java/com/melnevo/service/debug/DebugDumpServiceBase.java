package com.melnevo.service.debug;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Base class for services that output debug data about the index structures as text.
 */
public abstract class DebugDumpServiceBase extends ApiBase {

    /** Request parameter for indicating an XDot graph. */
    protected static final String XDOT_PARAMETER = "xdot";

    /** If true, dumps the results as an xdot-graph */
    protected boolean xdotGraph = false;

    /**
     * Returns a debug dump as text.
     */
    public String getDebugDumpResults() throws StorageException {
        // Subclasses must set any per-request state before calling this, because generateDump
        // receives only the writer.
        return printToString(this::generateDump);
    }

    /**
     * Passes the given {@link PrintWriter} to the consumer and returns as a String the result of all printings into
     * this {@link PrintWriter} performed in the consumer. The writer is automatically closed.
     */
    public static String printToString(CollectionUtils.ConsumerWithException<PrintWriter, StorageException> dumper)
            throws StorageException {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        dumper.accept(printWriter);
        // Closing flushes the PrintWriter, so everything the dumper printed is in stringWriter
        // before it is read.
        printWriter.close();
        return stringWriter.toString();
    }

    /**
     * Generates a dump writing to the given PrintWriter.
     */
    protected abstract void generateDump(PrintWriter writer) throws StorageException;
}
