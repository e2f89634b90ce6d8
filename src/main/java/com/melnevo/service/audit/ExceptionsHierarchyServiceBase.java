package com.melnevo.service.audit;

import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.service.audit.exceptions_hierarchy.EExceptionSource;
import com.melnevo.service.audit.exceptions_hierarchy.ExceptionsTreeEdge;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Basic class to offer common functionality needed for exceptions hierarchy
 * services.
 */
public abstract class ExceptionsHierarchyServiceBase extends ApiBase {

	/** The Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * {@link ProjectStorageSystem} used by this
	 * {@link ExceptionsHierarchyServiceBase} implementation.
	 */
	protected ProjectStorageSystem storageSystem;

	/**
	 * The history access option used by this
	 * {@link ExceptionsHierarchyServiceBase} implementation.
	 */
	protected HistoryAccessOption historyOption;

    /** Finding type ID used for identifying supported exception types. */
	private final static String TYPE_ID = "Exception Handling/Custom Exception Definition";

	/**
	 * Gets the available languages for a commit.
	 *
	 * @param commit
	 *            A {@link UnresolvedCommitDescriptor} containing the commit.
	 * @return The set of available {@link ELanguage}s.
	 * @throws StorageException
	 *             if the {@link AnalysisProfile} cannot be loaded.
	 */
	protected Set<ELanguage> getProjectLanguages(UnresolvedCommitDescriptor commit)
			throws StorageException {
		// Sets storageSystem and historyOption as a side effect, so this must run before any other
		// method here that opens an index.
		InternalProjectId projectId = serviceInfo.getInternalId();
		storageSystem = getProjectStorageSystem(projectId);
		historyOption = determineHistoryOption(commit);
		AnalysisProfile profile = AnalysisProfileUtils.getEmbeddedAnalysisProfile(storageSystem);
		return profile.getLanguages();
	}

	/**
	 * Collects the {@link List} of {@link IndexFinding}s of the given
	 * {@link FindingsIndex} that are of the given type and in a file of the
	 * given hierarchyLanguage.
	 * @param findingsIndex
	 *             a {@link FindingsIndex} that collects the findings
	 *             found by static code analysis.
	 * @param hierarchyLanguage
	 *             an {@link ELanguage} that stands for the language to select
	 * @param typeId
	 * 			   a type ID of findings
	 * @return a {@link List} of {@link IndexFinding} objects that stand for
	 * the collected findings
	 * @throws StorageException if anything goes wrong with reading the
	 * FindingsIndex
	 */
	private static List<IndexFinding> collectMatchingFindings(
			FindingsIndex findingsIndex,
			ELanguage hierarchyLanguage,
			String typeId
	) throws StorageException{
		// Keeps only findings whose type ID matches exactly and whose file maps to the requested
		// language; all other findings are dropped.
		List<IndexFinding> result = new ArrayList<IndexFinding>();
		PairList<String, List<IndexFinding>> findingsIndexEntries =
				findingsIndex.getAllUniformPathsAndFindings();
		for( Pair<String, List<IndexFinding>> findingsIndexEntry: findingsIndexEntries ) {
			// Paths with a null or empty findings list are skipped.
			if( CollectionUtils.isNullOrEmpty(findingsIndexEntry.getSecond())) {
				continue;
			}
			for( IndexFinding finding : findingsIndexEntry.getSecond()) {
				// The language comes from the finding's file path, not from the project profile.
				ELanguage findingInLanguage = ELanguage.fromPath(
						finding.getLocation().getUniformPath());
				if( finding.getTypeId().equals(typeId) &&
						findingInLanguage == hierarchyLanguage ) {
					result.add(finding);
				}
			}
		}
		return result;
	}

	/**
	 * Collects the list of all {@link ExceptionsTreeEdge}s
	 * from findings with {@link ExceptionsHierarchyServiceBase#TYPE_ID}
	 * for the given {@link ELanguage}.
	 * @param language
	 * 		{@link ELanguage} language for which the edges should be extracted.
	 * @return a {@link List} of {@link ExceptionsTreeEdge}s for the
	 * appropriate {@link ELanguage}.
	 * @throws StorageException if the FindingsIndex can not be opened
	 */
	protected List<ExceptionsTreeEdge> getExceptionTreeEdgesFromProject(ELanguage language)
			throws StorageException {
		// Reads the findings at the history option set by getProjectLanguages.
		FindingsIndex findingsIndex = storageSystem.openProjectIndex(
				FindingsIndex.class, this.historyOption);
		List<IndexFinding> findings =
				collectMatchingFindings(findingsIndex, language, TYPE_ID);
		return getExceptionsTreeEdgesFromProject(findings);
	}

	/**
	 * Creates a list of all edges (child type name, parent type name, source,
	 * instances of ExceptionsTreeEdge) from the given findings of type
	 * "TYPE_ID".
	 */
	protected List<ExceptionsTreeEdge> getExceptionsTreeEdgesFromProject(
			List<IndexFinding> findings
			) throws StorageException {
		// The type index is opened once and reused for every finding in the loop.
		TypeIndex typeIndex = storageSystem.
				openProjectIndex(
						TypeIndex.class,
						this.historyOption
				);
		List<ExceptionsTreeEdge> result = new ArrayList<ExceptionsTreeEdge>();
		for (IndexFinding finding : findings) {
			// The name of the exception classes which inherit the exception
			// class from a particular finding is extracted from the finding
			// location.
			String uniformPath = finding.getLocation().getUniformPath();
			// The location of the inherited class is a line number.
			TextRegionLocation regionLocation =
					(TextRegionLocation) finding.getLocation();
			// Class name is determined via shallow parsing with given uniform
			// path from the line number from the finding location.
			String subclass = getClassNameDefinedAtLine(
					uniformPath,
					regionLocation.getRawStartLine()
			);
			// substring operation cuts off the fixed prefix of the finding
			// message, leaving the name of the super type
			int prefixLength =
					"Custom Exception Definition which inherits from: ".length();
			// Only the prefix length (49 characters) is cut off; the message text is not compared
			// against the prefix. For example, "Custom Exception Definition which inherits from:
			// IOException" yields "IOException".
			String unqualifiedSuperclass = finding.
					getMessage().substring(prefixLength);
			// get unique qualified name of the super class
			String superclass = getQualifiedNameOfClass(
					unqualifiedSuperclass,
					typeIndex
			);
			// Each finding yields one edge from the subclass to its resolved superclass.
			result.add(new ExceptionsTreeEdge(
					subclass, superclass, EExceptionSource.APPLICATION_SOURCE_CODE)
			);
		}
		return result;
	}

	/**
	 * Gets the name of the class defined at the given line in a file with
	 * given uniformPath.
	 * @param uniformPath
	 * 			an UniformPath of type String that stands for the path of a file
	 * @param lineNumber
	 * 			a line number in the file
	 * @return a String that stands for the name of the class defined at the
	 * 			given line
	 * @throws StorageException if the token element index can not be opened
	 */
	protected String getClassNameDefinedAtLine(String uniformPath, int lineNumber) throws StorageException {
		// The index is opened with the "content" name and the history option set by
		// getProjectLanguages.
		TokenElementIndex tokenElementIndex = storageSystem.
				openProjectIndex(
						TokenElementIndex.class,
						"content",
						this.historyOption
				);
		TokenElementInfo tokenInfo = tokenElementIndex.getValue(uniformPath);
		UnmodifiableList<ShallowEntity> entities = tokenInfo.getShallowEntitiesWithoutPreprocessorTokens();
		// Matches only TYPE entities whose start line equals the finding's raw start line, so a
		// finding on any other line of the class matches nothing.
		List<ShallowEntity> visitorResults = ShallowEntityTraversalUtils.selectEntities( entities,
				entity -> entity.getType() == EShallowEntityType.TYPE && entity.getStartLine() == lineNumber);
		// Fails when no type starts on that line. When several match, the first one is used.
		CCSMAssert.isTrue(
				!visitorResults.isEmpty(),
				"A class name derived from Exception could not be found at line " + lineNumber
		);
		return visitorResults.get(0).getName();
	}

	/**
	 * Gets the qualified name of a class name by searching the TypeIndex for
	 * a qualified name which ends with the given unqualifiedClassName in a
	 * TypeIndex
	 * @param unqualifiedClassName
	 * 			a String that stands for unqualified class name
	 * @param typeIndex
	 * 			a TypeIndex that stores the data about the types in a project
	 * @return a String that stands for the qualified name
	 */
	private String getQualifiedNameOfClass(String unqualifiedClassName, TypeIndex typeIndex) throws StorageException {
		ArrayList<String> qualifiedNames = new ArrayList<String>();
		// The leading dot makes only whole simple names match. "com.x.IOException" matches
		// "IOException", but "com.x.MyIOException" does not.
		String suffix = "." + unqualifiedClassName;
		Set<String> typeNames = typeIndex.getAllTypeNames();
		for (String typeName : typeNames) {
			if (typeName.endsWith(suffix)) qualifiedNames.add(typeName);
		}
		switch (qualifiedNames.size()) {
			// With no match, the unqualified name is returned unchanged.
			case 0:
				return unqualifiedClassName;
			case 1:
				return qualifiedNames.get(0);
			// With several matches, whichever name the set yields first is used, and only a
			// warning is logged.
			default:
				LOGGER.warn("Multiple exceptions end with the same suffix. One of them: " + qualifiedNames.get(0));
				return qualifiedNames.get(0);
		}
	}
}
