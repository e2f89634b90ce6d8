/*
 * Exposes thread stack traces in three forms: plain text for all threads, HTML for all threads,
 * and plain text for one thread chosen by name. The text forms hand a PrintWriter callback to the
 * dump base helper. The HTML form drives an HTMLWriter directly. In the HTML page, each thread
 * heading links to the single-thread endpoint. ENDPOINT is shared by the class path and those
 * links, so changing it changes both together.
 */
package com.melnevo.service.debug;

import com.melnevo.service.support.SupportRequestService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.api.doc.EServiceType;
import org.solmerio.engine.service.api.doc.ServiceType;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.lib.commons.html.EHTMLAttribute;
import org.solmerio.lib.commons.html.EHTMLElement;
import org.solmerio.lib.commons.html.HTMLWriter;

/**
 * Provides access to the thread state of the application.
 */
@Path("api/debug/" + DebugThreadDumpService.ENDPOINT)
@ServiceType(EServiceType.DEBUG)
public class DebugThreadDumpService extends ApiBase {

	/** The endpoint under which this service is made available. */
	static final String ENDPOINT = "thread-dump";

	/**
	 * Returns a dump of all stack traces as plain text.
	 */
	@Operation(description = "Dumps the stack traces for all currently running threads.")
	@GET
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public String getAllThreadsDump() throws StorageException {
		// printToString hands the stack trace appender a PrintWriter and returns everything it
		// wrote as one string.
		return DebugDumpServiceBase.printToString(SupportRequestService::appendStackTracesOfAllThreads);
	}

	/**
	 * Returns a dump of all stack traces as html text.
	 */
	@Operation(description = "Dumps the stack traces for all currently running threads as HTML.")
	@GET
	@Produces(MediaType.TEXT_HTML)
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public String getAllThreadsDumpAsHtml() {
		StringWriter stringWriter = new StringWriter();
		HTMLWriter writer = new HTMLWriter(new PrintWriter(stringWriter));
		// Set before any output, so it applies to the whole document, including the trace text
		// inside the PRE block.
		writer.setSuppressLineBreaks(true);
		writer.addHTML5Doctype();
		writer.openElement(EHTMLElement.HTML);
		writer.openElement(EHTMLElement.BODY);
		writer.openElement(EHTMLElement.PRE);

		// Four callbacks are passed. Raw text goes straight to the writer. Whole lines get an
		// explicit raw newline. A predicate accepts every thread. Each thread's header is written
		// as a link.
		SupportRequestService.appendStackTracesOfThreads(writer::addRawString,
				string -> {
					writer.addRawString(string);
					writer.addRawNewLine();
				},
				thread -> true,
				thread -> writeTaskNameWithLink(thread, writer));

		// Elements are closed in the reverse order they were opened, PRE before BODY before HTML.
		// The writer is closed before the StringWriter is read.
		writer.closeElement(EHTMLElement.PRE);
		writer.closeElement(EHTMLElement.BODY);
		writer.closeElement(EHTMLElement.HTML);
		writer.close();
		return stringWriter.toString();
	}

	private static void writeTaskNameWithLink(Thread thread, HTMLWriter writer) {
		// The link target is the relative path "thread-dump/<thread name>", which is the
		// single-thread endpoint below; the name is inserted without further encoding.
		writer.openElement(EHTMLElement.A,
				new Object[] { EHTMLAttribute.HREF, ENDPOINT + "/" + thread.getName() });
		// The visible link text is the thread's toString, written as text rather than raw HTML.
		writer.addText(thread.toString());
		writer.closeElement(EHTMLElement.A);
		writer.addRawNewLine();
	}

	/**
	 * Returns a dump of a specific thread trace as plain text.
	 */
	@Operation(description = "Dumps the stack traces for a specific thread with the name specified as target in the URL.")
	@GET
	@Path("{thread}")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public String getTreadDump(
			@PathParam("thread")
			@Parameter(description = "The name of the thread which is dumped.") String threadName)
			throws StorageException {
		// Names are compared exactly and case-sensitively, so every thread with that name is
		// dumped. A name that matches no thread selects none.
		return DebugDumpServiceBase.printToString(printWriter -> SupportRequestService
				.appendStackTracesOfThreads(printWriter, thread -> threadName.equals(thread.getName())));
	}
}
