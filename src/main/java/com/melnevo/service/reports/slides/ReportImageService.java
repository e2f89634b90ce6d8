/*
 * Stores uploaded report images in a global image index keyed by the MD5 digest of their bytes,
 * and serves them back by that key. Upload reads the whole multipart part into memory, rejects
 * empty content and the four-character text "null" in any case, and returns the digest; identical
 * uploads therefore get the same key. getFullUrlForImageKey builds the relative URL that the GET
 * handler answers on.
 */
package com.melnevo.service.reports.slides;

import com.melnevo.index.quality_report.ImageSlideIndex;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.IOException;
import java.io.InputStream;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.glassfish.jersey.media.multipart.FormDataParam;

/**
 * The {@link ReportImageService} offers capabilities to upload images and retrieve them again.
 */
@Path("api/reports/{reportId}/images")
public class ReportImageService extends ApiBase {

	/**
	 * Returns the URL under which the image with the given key can be retrieved using the
	 * {@link #getSlideImage(String)} method, or an empty string if no key is given.
	 */
	public static @NonNull String getFullUrlForImageKey(String reportId, String imageKey) {
		// An empty key yields an empty string rather than a URL ending in a slash.
		if (StringUtils.isEmpty(imageKey)) {
			return "";
		}

		// For example, reportId "r1" and key "abc" give "api/reports/r1/images/abc", a relative
		// URL with no leading slash.
		return "api/reports/" + reportId + "/images/" + imageKey;
	}

	@GET
	@Path("/{id}")
	@Produces({ "image/png", "image/jpg", "image/gif", "image/tiff" })
	@Operation(summary = "Returns an image that has been stored previously using this service", tags = "Reporting")
	@RequiresBasicPermission(scope = EBasicPermissionScope.REPORTS, entityPathParameter = "reportId", permissions = EBasicPermission.VIEW)
	public Response getSlideImage(
			@Parameter(description = "The unique image id that was returned by the POST call to this service.")
			@PathParam("id") String imageId) throws StorageException {
		// The image is looked up by its id alone in a global index; reportId only drives the VIEW
		// permission check.
		ImageSlideIndex imageSlideIndex = openGlobalIndex(ImageSlideIndex.class);
		byte[] image = imageSlideIndex.getSlideImage(imageId);
		// A missing or zero-length image is answered with 400 rather than 404.
		if (image == null || image.length == 0) {
			throw new BadRequestException("Requested image not found on server");
		}
		// The byte array is captured by the lambda and written only when the container streams the
		// response body.
		return Response.ok().entity((StreamingOutput) output -> {
			output.write(image);
			output.flush();
		}).build();
	}

	/**
	 * The method is synchronized, so uploads on one service instance are stored one at a time.
	 */
	@POST
	@Operation(summary = "Stores the passed image and returns a unique key to reference it in future scenarios", tags = "Reporting")
	@Consumes("multipart/form-data")
	@RequiresBasicPermission(scope = EBasicPermissionScope.REPORTS, entityPathParameter = "reportId", permissions = EBasicPermission.EDIT)
	public synchronized String uploadImage(@FormDataParam("slide-image") InputStream uploadedImageInputStream)
			throws StorageException {
		ImageSlideIndex imageSlideIndex = openGlobalIndex(ImageSlideIndex.class);

		try {
			// The entire upload is buffered in memory before validation and hashing.
			byte[] imageData = FileSystemUtils.readStreamBinary(uploadedImageInputStream);
			// The second condition needs exactly four bytes whose text equals "null" ignoring
			// case.
			if (imageData.length == 0
					|| imageData.length == 4 && StringUtils.bytesToString(imageData).equalsIgnoreCase("null")) {
				// entire image consists of "null" or we got an empty array.
				throw new BadRequestException("No valid imageData file upload given");
			}

			// The key is derived from the content, so storing the same bytes again reuses the same
			// key.
			String imageId = Digester.createMD5Digest(imageData);
			imageSlideIndex.storeSlideImage(imageId, imageData);
			return imageId;
		} catch (IOException ex) {
			// Read failures become a 500 response carrying the original IOException as cause.
			throw new InternalServerErrorException("Could not read uploaded image file", ex);
		}

	}

}
