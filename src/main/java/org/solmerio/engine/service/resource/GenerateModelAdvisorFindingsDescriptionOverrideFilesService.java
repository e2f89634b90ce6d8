/*
 * Builds one override file per check from a documentation page. generateDescriptionFiles loads the
 * page through getHtmlPage, either from a file URI or over HTTP via getCloseableHttpResponse, and
 * parses it with Jsoup. For each h3 heading with class "title", it hands the heading's parent to
 * extractDescription, which strips headings and ids and rewrites relative links. Each result is
 * written through overwriteFile into the folder chosen by locateTargetDir, and the absolute paths
 * written are returned. Download, folder choice and writing are protected and marked
 * VisibleForTesting, so a subclass can replace them.
 */
package org.solmerio.engine.service.resource;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.core.rest.HttpClientUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.core.configuration.MelnevoInstallationUtils;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.api.doc.EServiceType;
import org.solmerio.engine.service.api.doc.ServiceType;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.lib.commons.date.DurationUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Downloads the HTML page of the Model Advisor Documentation, extracts the documentation for each check and stores it in
 * a markdown file in the folder finding-descriptions in the config folder.
 */
@Path("api/debug/generate-findings-descriptions/model-advisor")
@ServiceType(EServiceType.DEBUG)
@SuppressWarnings({ "deprecation", "removal" })
public class GenerateModelAdvisorFindingsDescriptionOverrideFilesService extends ApiBase {

    // Used when no source URI is given, and also as the link base whenever the page was read from
    // a file, because a local path gives no web location to resolve links against.
    private static final URI MATHWORKS_MODEL_ADVISOR_DOC_PAGE = URI
            .create("https://de.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html");

    @GET
    @RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
    @Operation(summary = "Downloads extended finding descriptions for findings that we import from " + "Model "
            + "Advisor reports and stores them in a folder on disk. If the generated files are copied to the folder "
            + "finding-descriptions in the Melnevo config, they will " + "override the default descriptions.")
    public String generateDescriptionFiles(
            @Parameter(description = "URL of the matlab page that contains the description of the model-advisor "
                    + "checks (page title is Model "
                    + "Advisor Checks for MAB and JMAAB Compliance). Defaults to the currently working url.", required = false) @QueryParam("doc-source-url") URI sourceUri,
            @Parameter(description = "The directory where we should write the description files to (defaults to the config directory).", required = false) @QueryParam("destination-folder") String userDefinedDestinationFolder)
            throws IOException, URISyntaxException {
        if (sourceUri == null) {
            sourceUri = MATHWORKS_MODEL_ADVISOR_DOC_PAGE;
        }

        Optional<String> htmlText = getHtmlPage(sourceUri);
        // A page that could not be read becomes a 500 whose message suggests saving the page
        // locally and passing a file URI instead.
        if (htmlText.isEmpty()) {
            throw new InternalServerErrorException("Could not download the website " + sourceUri
                    + ". Try to store the Webpage on the Melnevo Server and use a file url instead (e.g., "
                    + "doc-source-url=file:///C:/test.html on a Windows server).");
        }
        Document htmlDocument = Jsoup.parse(htmlText.get());
        List<String> writtenFiles = new ArrayList<>();

        // Check sections are found through their "title" class; the tag and parent tests below
        // skip any other element carrying that class.
        Elements titles = htmlDocument.getElementsByClass("title");
        // Resolved once before the loop, so every file from one call lands in the same folder.
        File targetDir = locateTargetDir(userDefinedDestinationFolder);
        for (Element titleElement : titles) {
            if (titleElement.tagName().equals("h3") && titleElement.hasParent()) {
                String checkTitle = titleElement.text();
                Element parent = titleElement.parent();
                // For a file-scheme source the default page is swapped in, so rewritten links
                // point at the web copy rather than the local file.
                URI linkResolvingURI = sourceUri;
                if (sourceUri.getScheme().equals("file")) {
                    linkResolvingURI = MATHWORKS_MODEL_ADVISOR_DOC_PAGE;
                }
                // extractDescription edits parent in place and removes its h3 children, this
                // heading included, which is why the title text is read first.
                String markdownDescription = extractDescription(parent, linkResolvingURI);

                // Two checks whose titles map to the same file name overwrite each other; the
                // later one wins, and the path is listed twice.
                File descriptionFile = overwriteFile(
                        new File(targetDir, FileSystemUtils.toValidFileName(checkTitle) + ".md"),
                        markdownDescription);
                writtenFiles.add(descriptionFile.getAbsolutePath());
            }
        }
        // With no matching headings, only the header line is returned.
        return "Written Files: \n" + StringUtils.concat(writtenFiles, "\n");
    }

    @NonNull
    @VisibleForTesting
    protected File overwriteFile(File descriptionFile, String markdownDescription) throws IOException {
        // Returns the given File unchanged so the caller can record its absolute path.
        FileSystemUtils.writeFile(descriptionFile, markdownDescription);
        return descriptionFile;
    }

    /**
     * Returns the HTML of the given element without its h3 titles and id attributes, with relative links made absolute
     * against the given URI.
     */
    private static String extractDescription(Element parent, URI uri) {
        String baseUrl = StringUtils.removeLastPart(uri.toString(), '/');
        parent.getElementsByTag("h3").remove();
        // With ids stripped, in-page anchors that pointed at them have no target inside the saved
        // fragment.
        parent.getElementsByAttribute("id").removeAttr("id");
        for (Element hrefElement : parent.getElementsByAttribute("href")) {
            String hrefLink = hrefElement.attr("href");
            // Only hrefs starting with ".." are rewritten, by prefixing the base and a slash; the
            // ".." segments stay in the link, and all other links are left as they are.
            if (hrefLink.startsWith("..")) {
                hrefElement.removeAttr("href");
                hrefElement.attr("href", baseUrl + "/" + hrefLink);
            }
        }

        return parent.outerHtml();
    }

    @NonNull
    @VisibleForTesting
    protected File locateTargetDir(String configPath) {
        File targetConfigDir;
        // Precedence: explicit folder, then the directory holding melnevo.properties, then the
        // working directory. For example, "/opt/ts/config" yields
        // "/opt/ts/config/finding-descriptions/MODEL_ADVISOR".
        if (!StringUtils.isEmpty(configPath)) {
            targetConfigDir = new File(configPath);
        } else if (MelnevoInstallationUtils.locateConfigFile("melnevo.properties").isPresent()) {
            // locateConfigFile is called once to test for the file and again to fetch it; the
            // folder containing that file becomes the base.
            targetConfigDir = MelnevoInstallationUtils
                    .locateConfigFile("melnevo.properties").get().getParentFile();
        } else {
            targetConfigDir = new File("");
        }
        return new File(new File(targetConfigDir, "finding-descriptions"), EAnalysisTool.MODEL_ADVISOR.name());
    }

    @VisibleForTesting
    protected Optional<String> getHtmlPage(URI uri) throws IOException, URISyntaxException {
        if (uri.getScheme().equalsIgnoreCase("file")) {
            // new File(URI) accepts only an absolute, hierarchical file URI without authority,
            // query or fragment, and throws IllegalArgumentException otherwise.
            File file = new File(uri);
            // A null read becomes an empty Optional, which the caller turns into a 500.
            return Optional.ofNullable(FileSystemUtils.readFile(file));
        } else {
            // if we have an http(s) url, get the page as a website
            // A new client is built on every call, configured with 60000 ms, and closed with the response.
            try (CloseableHttpClient httpclient = HttpClientUtils
                    .createHttpClientBuilder(DurationUtils.ONE_MINUTE.toMillis()).build();
                    CloseableHttpResponse response = getCloseableHttpResponse(httpclient, uri)) {
                return Optional.ofNullable(EntityUtils.toString(response.getEntity()));
            }
        }
    }

    @NonNull
    private static CloseableHttpResponse getCloseableHttpResponse(CloseableHttpClient httpclient, URI uri)
            throws URISyntaxException, IOException {
        HttpClientContext context = HttpClientUtils.getContext(uri.toURL().toString(), "", "",
                Collections.emptyList());
        CloseableHttpResponse response = HttpClientUtils.executeGet(httpclient, uri, context);
        // The flag makes the finally block close the response only when the status check throws;
        // on success the open response passes to the caller's try-with-resources, which closes it.
        boolean accepted = false;
        try {
            HttpClientUtils.checkStatusCode(response.getStatusLine(), "Webserver", uri,
                    InternalServerErrorException::new);
            accepted = true;
        } finally {
            if (!accepted) {
                response.close();
            }
        }
        return response;
    }

}
