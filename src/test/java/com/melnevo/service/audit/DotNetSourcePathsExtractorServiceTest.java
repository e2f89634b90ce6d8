/*
 * Builds a solution listing one C# project and a project file that compiles Program.cs and
 * Gone.cs, of which only Program.cs exists, then starts a server in try-with-resources and creates
 * the project by posting its full JSON. After the worker jobs, the extractor's text must name the
 * project file found in the solution and sort the compiled paths into files known and unknown to
 * the analysis.
 */
package com.melnevo.service.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.solmerio.engine.service.TestServer.json;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.service.TestServer;

/**
 * The .NET source paths of a file-system project from the running server: its connector's language mapping makes the
 * solution and project files part of the analysis (by the worker jobs behind the licence check).
 */
class DotNetSourcePathsExtractorServiceTest {

	@TempDir
	static File directory;

	@Test
	void sourcePathsComeFromSolutionAndProjectFiles() throws Exception {
		File sources = new File(directory, "sources");
		new File(sources, "App").mkdirs();
		// The solution refers to the project with a backslash, App\App.csproj; the report must
		// give it as App/App.csproj.
		Files.writeString(new File(sources, "App.sln").toPath(), "Microsoft Visual Studio Solution File, Format "
				+ "Version 12.00\nProject(\"{FAE04EC0}\") = \"App\", \"App\\App.csproj\", \"{1}\"\nEndProject\n");
		// Gone.cs is listed for compilation but never written, so it has to land among the unknown
		// files.
		Files.writeString(new File(sources, "App/App.csproj").toPath(), "<Project ToolsVersion=\"15.0\"><ItemGroup>"
				+ "<Compile Include=\"Program.cs\" /><Compile Include=\"Gone.cs\" /></ItemGroup></Project>");
		Files.writeString(new File(sources, "App/Program.cs").toPath(), "class Program {\n}\n");
		File data = new File(directory, "server");
		data.mkdirs();
		try (TestServer server = TestServer.start(data)) {
			server.createDefaultProfiles();
			assertEquals(204, server.openFolder(directory).statusCode());
			HttpResponse<String> project = server.post("api/projects", "{\"name\":\"dotnet\",\"publicIds\":[\"dotnet\"],"
					+ "\"profile\":\"C# (default)\",\"connectors\":[{\"type\":\"File System\",\"connectorIdentifierOptionName\":"
					+ "\"Repository identifier\",\"options\":{\"Input directory\":\"" + json(sources.getAbsolutePath())
					+ "\",\"Repository identifier\":\"files\",\"Language mapping\":\"*.sln -> LINE, *.csproj -> LINE\"}}],"
					+ "\"branchingConfiguration\":{\"branchConfigurations\":[{\"branchNamePattern\":\".*\","
					+ "\"startDate\":\"1 year\"}]}}");
			assertEquals(201, project.statusCode(), project.body());
			server.runWorkerJobs(30);

			String paths = server.get("api/projects/dotnet/audit/dotnet-source-paths-extractor").body();
			// The body is matched as raw text, and "\\n" in these literals matches a backslash
			// followed by n, the escaped line breaks of a JSON string.
			assertTrue(paths.contains("## PROJECT FILES FOUND IN 'App.sln':\\n## App/App.csproj"), paths);
			assertTrue(paths.contains("FULL PATHS (FILES KNOWN TO TS):\\n\\n## FROM 'App/App.csproj':\\nApp/Program.cs"),
					paths);
			assertTrue(paths.contains("FILES UNKNOWN TO TS):\\n\\n## FROM 'App/App.csproj':\\nApp/Gone.cs"), paths);
		}
	}
}
