package com.melnevo.service.parser;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.matlab.MatlabActionAstNode;
import eu.galriro.check.matlab.MatlabActionParser;
import eu.galriro.check.matlab.MatlabActionParserException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Exposes a GET service to get the debug output of the action parser. */
@Path("api/projects/{project}/debug/matlab-action-parser/{uniformPath}")
public class MatlabActionParserDebugService extends ApiBase {

	/** Keys for representation mode. */
	public enum ERepresentation {
		/** The text of all tokens without a space in between. */
		TEXT,

		/** The tokens, one per line. */
		TOKEN,

		/** A short representation of the AST. */
		AST,

		/** The debug output of the parser. */
		PARSER_OUTPUT;
	}

	/** Return the debug information for the specified resource. */
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@GET
	@Operation(summary = "Get debug output of matlab parser.", description = "Returns the debug output of the (cup) matlab parser.", tags = {
			"Debugging" })
	public String getDebugContent(@PathParam("uniformPath") UniformPath uniformPath,

			@Parameter(description = "This parameter can be used to pass a timestamp giving "
					+ "the time (in milliseconds since 1970) for which the "
					+ "data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,

			@QueryParam("representation") @DefaultValue("PARSER_OUTPUT") ERepresentation representation)
			throws StorageException {
		// The optional "t" parameter picks the historical state of the token index that is read,
		// optionally on a named branch.
		TokenElementIndex index = IndexUtils
				.openTokenElementIndex(getProjectStorageSystem(), determineHistoryOption(commit));
		TokenElementInfo tokenElement = index.getValue(uniformPath);

		// A path without a token entry in that state becomes HTTP 404 rather than an empty answer.
		if (tokenElement == null) {
			throw new NotFoundException("No element of name " + uniformPath + " found!");
		}
		return buildRepresentation(tokenElement.getTokens(), representation);
	}

	/** Builds the representation corresponding to the given options. */
	public static String buildRepresentation(List<IToken> tokens, ERepresentation representation) {
		// PARSER_OUTPUT and AST each run a full parse of the tokens; TEXT and TOKEN only reformat
		// the token list.
		switch (representation) {
		case PARSER_OUTPUT:
			return getDebugParsingResult(tokens).getSecond();
		case TEXT:
			// Token texts are concatenated with no separator between them.
			return tokens.stream().map(IToken::getText).collect(Collectors.joining());
		case TOKEN:
			return StringUtils.concat(tokens, "\n");
		case AST:
			Pair<MatlabActionAstNode, String> astResult = getDebugParsingResult(tokens);
			if (astResult.getFirst() == null) {
				return astResult.getSecond();
			}
			return astResult.getFirst().toString();
		// Only reached if a constant is added to ERepresentation without a case here.
		default:
			throw new IllegalArgumentException("Unknown representation: " + representation);
		}
	}

	/** Tries to parse the given tokens and returns the AST and the debug information. */
	private static Pair<MatlabActionAstNode, String> getDebugParsingResult(List<IToken> tokens) {
		// Parse errors are not rethrown: the exception message becomes the debug text and the AST
		// part of the pair is null.
		try {
			return MatlabActionParser.debugParse(tokens);
		} catch (MatlabActionParserException e) {
			return Pair.createPair(null, e.getMessage());
		}
	}

}
