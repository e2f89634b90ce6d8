/*
 * Turns a legacy multi-part upload request into the typed option objects that the newer upload
 * path expects. mergeParameters first flattens URI query parameters and small form parts into one
 * string map. toExternalReportUploadServiceQueryOptionsObject builds the base commit options from
 * that map, wraps them in session-based options (message, partition, move flag) and then in report
 * options (format, path prefix). requireVersionParameter checks the same map. The two exception
 * wrappers remap exceptions by their message text so legacy callers get different status codes.
 */
package com.melnevo.service.upload.base;

import com.melnevo.service.external.input.SessionBasedExternalAnalysisServiceQueryOptions;
import com.melnevo.service.upload.ExternalReportUploadServiceQueryOptions;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.core.UriInfo;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.util.LegacyApiUtils;
import org.solmerio.engine.service.api.util.UnresolvedCommitDescriptorUtils;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.glassfish.jersey.media.multipart.BodyPart;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.MultiPart;

@SuppressWarnings("deprecation")
public class LegacyExternalReportUploadServiceUtils extends ApiBase {

    /**
     * Prefix shared by missing-parameter messages; with "version" appended it yields "Missing
     * value for parameter version.".
     */
    private static final String MISSING_PARAMETER_ERROR = "Missing value for parameter ";

    /**
     * The error message that is returned when the version parameter is missing.
     */
    public static final String MISSING_VERSION_PARAMETER_ERROR = MISSING_PARAMETER_ERROR
            + ExternalUploadServiceUtils.VERSION_PARAMETER_NAME + ".";

    /**
     * Merges the query parameters from the URI and the parts of the multi-part form data.
     * <p>
     * Query parameters and earlier parts take priority. The report part and body parts larger than 1 MiB are not
     * considered.
     */
    public static Map<String, String> mergeParameters(UriInfo uri, MultiPart multiPart) throws IOException {
        Map<String, String> parameters = new HashMap<>();
        // Only the first value of a repeated query parameter is kept, so ?t=1&t=2 yields t=1.
        uri.getQueryParameters().forEach((key, value) -> parameters.put(key, value.get(0)));

        for (BodyPart part : multiPart.getBodyParts()) {
            FormDataContentDisposition contentDisposition = (FormDataContentDisposition) part.getContentDisposition();
            String parameterName = contentDisposition.getName();
            // The report part carries the uploaded files and is never merged; any part whose
            // declared size exceeds 1048576 bytes (1 MiB) is skipped too.
            if (parameterName.equals(ExternalUploadServiceUtils.REPORT_PARAMETER_NAME)
                    || contentDisposition.getSize() > 1048576L) {
                continue;
            }

            // A name that is already present wins. For query t=5 plus a part t=7 the map keeps
            // t=5, and the later part's body is never read.
            String existingParam = parameters.get(parameterName);
            if (existingParam == null) {
                String parameterValue = readBodyPart(part);
                parameters.put(parameterName, parameterValue);
            }
        }

        return parameters;
    }

    private static ExternalUploadServiceQueryOptions toExternalUploadServiceQueryOptions(Map<String, String> parameters) {
        ExternalUploadServiceQueryOptions options = new ExternalUploadServiceQueryOptions();
        // The key "t" matches the @QueryParam name of the commit field, so legacy and newer
        // clients use the same parameter names.
        options.setCommit(UnresolvedCommitDescriptorUtils.parseCommit(parameters.get("t")));
        options.setRevision(parameters.get("revision"));
        options.setRepository(parameters.get("repository"));
        return options;
    }

    /**
     * Converts the given parameters into a {@link SessionBasedExternalAnalysisServiceQueryOptions}.
     */
    private static SessionBasedExternalAnalysisServiceQueryOptions toSessionBasedExternalAnalysisServiceQueryOptions(
            Map<String, String> parameters) {
        ExternalUploadServiceQueryOptions parentOptions = toExternalUploadServiceQueryOptions(parameters);

        String uploadMessage = parameters.get("message");
        // An absent message falls back to a fixed default; an empty string is kept as given.
        if (uploadMessage == null) {
            uploadMessage = "External analysis data upload";
        }
        // Boolean.parseBoolean gives false for an absent value or anything other than a
        // case-insensitive "true".
        return new SessionBasedExternalAnalysisServiceQueryOptions(parentOptions, uploadMessage,
                parameters.get("partition"), Boolean.parseBoolean(parameters.get("movetolastcommit")));
    }

    /**
     * Converts the given parameters into a {@link ExternalReportUploadServiceQueryOptions} object.
     */
    public static ExternalReportUploadServiceQueryOptions toExternalReportUploadServiceQueryOptionsObject(
            Map<String, String> parameters) {
        SessionBasedExternalAnalysisServiceQueryOptions baseOptions =
                toSessionBasedExternalAnalysisServiceQueryOptions(parameters);

        // The format name is matched case-insensitively against the EReportFormat constants.
        EReportFormat format = EnumUtils.valueOfIgnoreCase(EReportFormat.class, parameters.get("format"));
        String pathPrefix = parameters.get("path-prefix");
        return new ExternalReportUploadServiceQueryOptions(baseOptions, format, pathPrefix);
    }

    /**
     * Interprets a {@link NotFoundException} as a {@link BadRequestException} unless it is about an unknown session.
     */
    public static <E extends Throwable> LegacyApiUtils.ExceptionWrapper<NotFoundException, E> notFoundToBadRequestUnlessUnknownSession() {
        return LegacyApiUtils.ExceptionWrapper.wrapRuntimeException(NotFoundException.class, (message, exception) -> {
            // Any other NotFoundException becomes a bad request. For example, the
            // unresolved-revision message from getUploadCommit lacks this text, so a wrapped call
            // reports it as a bad request.
            if (!message.contains("No session with ID")) {
                return new BadRequestException(message, exception);
            }
            return exception;
        });
    }

    /**
     * Interprets a {@link BadRequestException} as a {@link InternalServerErrorException} if it implies that the session
     * was already closed.
     */
    public static <E extends Throwable> LegacyApiUtils.ExceptionWrapper<BadRequestException, E> closedSessionToInternalServerError() {
        return LegacyApiUtils.ExceptionWrapper.wrapRuntimeException(BadRequestException.class, (message, exception) -> {
            // Both substrings must appear, so a message mentioning only "Session" stays a bad
            // request.
            if (message.contains("Session") && message.contains("committed or deleted")) {
                return new InternalServerErrorException(message, exception);
            }
            return exception;
        });
    }

    /**
     * Throws a {@link BadRequestException} in case no version was provided.
     */
    public static void requireVersionParameter(Map<String, String> parameters) {
        // Only presence is checked: an empty value passes here, and whether the version is known
        // is checked elsewhere (getCommitDescriptorFromVersionIndex).
        String version = parameters.get("version");
        if (version == null) {
            throw new BadRequestException(MISSING_VERSION_PARAMETER_ERROR);
        }
    }

}
