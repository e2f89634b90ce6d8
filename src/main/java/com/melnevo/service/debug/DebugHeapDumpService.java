/*
 * Serves an admin-only HTML form and a POST endpoint that writes a HotSpot heap dump of the
 * running JVM to a uniquely named temp file and streams it back as a download. The diagnostic
 * MXBean proxy is created lazily on first use and cached in a static field shared by all
 * instances. The temp file is deleted after streaming, whether or not the copy succeeded.
 */
package com.melnevo.service.debug;

import com.sun.management.HotSpotDiagnosticMXBean;
import com.melnevo.service.admin.AdminServiceBase;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.util.UUID;

import javax.management.MBeanServer;

import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.api.util.ResponseUtils;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Provides a UI and endpoint for downloading heap dumps from the running JVM.
 */
@Path("api/debug/heap-dump")
public class DebugHeapDumpService extends AdminServiceBase {

	/**
	 * Object name of the HotSpot diagnostic MXBean, used to look up its platform proxy.
	 */
	private static final String HOTSPOT_MXBEAN_NAME = "com.sun.management:type=HotSpotDiagnostic";

	/**
	 * volatile lets the double-checked locking below publish a fully built proxy to other threads.
	 */
	private static volatile HotSpotDiagnosticMXBean mxBeanInstance;

	/** Returns a simple UI to test the heap dump creation */
	@GET
	@Operation(summary = "Retrieve heap dump form",
			description = "Provides a UI to download heap dump",
			tags = "Debugging")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.TEXT_HTML)
	public String getHeapDumpFormPage() {
		return buildHttpFormPage();
	}

	/**
	 * dumpHeap's second argument means "live objects only", hence the negation: an unchecked box
	 * gives false, which dumps only reachable objects. The dump is written completely before the
	 * response is built.
	 */
	@POST
	@Operation(summary = "Download heap dump",
			description = "Downloads a heap dump in HProf format. The API requires a HotSpot-based JVM.",
			tags = "Debugging")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.WILDCARD)
	public Response downloadHeapDump(
			@Parameter(description = "Whether dead (i.e., unreachable) objects are included in the heap dump.")
			@FormParam("include-dead-objects") boolean includeDeadObjects)
			throws InternalServerErrorException, IOException {
		// Use a fresh, not yet existing file name in the temp directory.
		File heapDump = new File(FileSystemUtils.getTmpDir(), UUID.randomUUID() + ".hprof");
		HotSpotDiagnosticMXBean mxBean = getHotSpotDiagnosticMXBeanInstance();
		mxBean.dumpHeap(heapDump.getAbsolutePath(), !includeDeadObjects);

		// Runs only when the response body is written; the finally deletes the file even if the
		// client disconnects mid-copy.
		StreamingOutput streamingOutput = output -> {
			try (InputStream in = new BufferedInputStream(new FileInputStream(heapDump))) {
				FileSystemUtils.copy(in, output);
			} finally {
				// Clean up the temporary heap dump file.
				heapDump.delete();
			}
		};
		return ResponseUtils
				.getFileDownloadResponse(streamingOutput, MediaType.APPLICATION_OCTET_STREAM_TYPE, heapDump.getName());
	}

	/**
	 * Double-checked locking creates the proxy once. If creation throws, the field stays null and
	 * the next call tries again.
	 */
	private static HotSpotDiagnosticMXBean getHotSpotDiagnosticMXBeanInstance() throws InternalServerErrorException {
		if (mxBeanInstance == null) {
			synchronized (DebugHeapDumpService.class) {
				if (mxBeanInstance == null) {
					mxBeanInstance =
							createMXBeanInstance(HOTSPOT_MXBEAN_NAME, HotSpotDiagnosticMXBean.class);
				}
			}
		}
		return mxBeanInstance;
	}

	private static <T> T createMXBeanInstance(String mxBeanName, Class<T> mxBeanInterface)
			throws InternalServerErrorException {
		try {
			MBeanServer server = ManagementFactory.getPlatformMBeanServer();
			// On a JVM without this MXBean the proxy creation fails, and the request ends as a 500
			// naming the bean.
			return ManagementFactory.newPlatformMXBeanProxy(server, mxBeanName, mxBeanInterface);
		} catch (Exception e) {
			throw new InternalServerErrorException(
					String.format("Could not create %s MXBean. Does the JVM implement it?", mxBeanName), e);
		}
	}
}
