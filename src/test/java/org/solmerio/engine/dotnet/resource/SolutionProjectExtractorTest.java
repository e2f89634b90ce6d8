/*
 * Checks two extractors that turn Windows-style relative paths into slash-separated paths resolved
 * against the directory of the file being read. The solution extractor returns the referenced
 * project files, and the project extractor returns the source files listed in Compile items.
 */
package org.solmerio.engine.dotnet.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Set;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.dotnet.resource.parser.ESolutionFormatVersion.UnsupportedFormatException;

/** Tests extracting the source files of a solution through its project files. */
class SolutionProjectExtractorTest {

	@Test
	void extractsProjectsOfSolutionAndSourcesOfProject() throws SolmeRioException, UnsupportedFormatException {
		String solution = """
				Microsoft Visual Studio Solution File, Format Version 12.00
				Project("{FAE04EC0-301F-11D3-BF4B-00C04F79EFBC}") = "App", "App\\App.csproj", "{1}"
				EndProject
				Project("{2150E333-8FDC-42A3-9474-1A3956D46DE8}") = "Docs", "Docs", "{2}"
				EndProject
				Project("{FAE04EC0-301F-11D3-BF4B-00C04F79EFBC}") = "Lib", "..\\shared\\Lib.csproj", "{3}"
				EndProject
				""";
		// "App\App.csproj" under "code/All.sln" gives "code/App/App.csproj", and
		// "..\shared\Lib.csproj" leaves "code" to give "shared/Lib.csproj". The "Docs" entry,
		// whose path is not a project file, is not returned, and an empty solution is rejected.
		assertEquals(Set.of("code/App/App.csproj", "shared/Lib.csproj"),
				SolutionProjectExtractor.extractAbsolutePaths(solution, "code/All.sln"));
		assertThrows(SolmeRioException.class, () -> SolutionProjectExtractor.extractAbsolutePaths("", "a.sln"));

		String project = """
				<Project ToolsVersion="15.0" xmlns="http://schemas.microsoft.com/developer/msbuild/2003">
				  <ItemGroup>
				    <Compile Include="Program.cs" />
				    <Compile Include="..\\Common\\Util.cs;Model\\*.cs" />
				  </ItemGroup>
				</Project>
				""";
		// One Include holds two paths split at ";". "..\Common\Util.cs" from "code/App" gives
		// "code/Common/Util.cs", and the wildcard "Model\*.cs" adds nothing. A document whose root
		// is not Project fails with UnsupportedFormatException.
		assertEquals(Set.of("code/App/Program.cs", "code/Common/Util.cs"),
				ProjectSourceExtractor.extractAbsolutePaths(project, "code/App/App.csproj"));
		assertThrows(UnsupportedFormatException.class,
				() -> ProjectSourceExtractor.extractAbsolutePaths("<Build/>", "code/App/App.csproj"));
	}
}
