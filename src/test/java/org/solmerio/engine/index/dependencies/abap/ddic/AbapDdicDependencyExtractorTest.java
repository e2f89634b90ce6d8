/*
 * Extracts the dependencies of one DDIC table under three setups. The known types come from
 * extracting a type from a data element path, and the third-party paths come from an in-memory
 * index. A small lookup environment answers only from a set of names. The extract helper builds
 * the table element, the index bundle and the settings, and it requires exactly one result.
 */
package org.solmerio.engine.index.dependencies.abap.ddic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.index.dependencies.DependencyExtractionIndexes;
import org.solmerio.engine.index.dependencies.DependencyExtractionSettings;
import org.solmerio.engine.index.dependencies.ITypeLookupEnvironment;
import org.solmerio.engine.index.dependencies.TypeDependencies;
import org.solmerio.engine.index.dependencies.abap.AbapDependencyCollection;
import org.solmerio.engine.index.dependencies.abap.AbapThirdPartyPathsIndex;
import org.solmerio.engine.index.dependencies.type.Type;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;

/**
 * Tests that DDIC dependencies resolve to the types extracted from the paths of
 * other DDIC objects, to third-party paths, or to the unknown-object names that
 * the dependency synchronizer recollects.
 */
class AbapDdicDependencyExtractorTest {

	/** A table with a data element, a foreign key table and a built-in type. */
	private static final String TABLE_SOURCE = """
			@EndUserText.label : 'Flights'
			define table zflight {
			  key mandt  : mandt not null;
			  key carrid : s_carr_id not null
			    with foreign key [0..*,1] scarr
			      where mandt = zflight.mandt;
			  price : abap.curr(15,2);
			}
			""";

	@Test
	void resolvesKnownThirdPartyAndUnknownObjects() throws Exception {
		// The type is extracted from the path alone, with empty content, and its name becomes the
		// only known type that mandt can resolve to.
		Set<String> knownTypes = new HashSet<>();
		for (Type type : new AbapDdicTypeExtractor().extractTypes("SAP/BASIS/DTEL/MANDT.abap_ddic", "", ELanguage.ABAP)) {
			knownTypes.add(type.getName());
		}
		AbapThirdPartyPathsIndex thirdPartyPaths = new AbapThirdPartyPathsIndex(new InMemoryStore());
		// The key pairs the TABL object type with SCARR, so the foreign key table scarr resolves
		// to this path.
		thirdPartyPaths.setValue(AbapThirdPartyPathsIndex.createKey(EAbapObjectType.TABL, "SCARR"), "thirdparty/SCARR");

		// Resolves in three ways: mandt to the known DTEL/MANDT, scarr to its third-party path and
		// s_carr_id to a name for an unknown DTEL. The built-in abap.curr type adds no dependency.
		TypeDependencies dependencies = extract(knownTypes, thirdPartyPaths, true);
		// Here the type name is made from the object type folder and the file name of the table's
		// path.
		assertEquals("TABL/ZFLIGHT", dependencies.getType());
		assertEquals(Set.of("DTEL/MANDT", "thirdparty/SCARR",
				AbapDependencyCollection.getDependencyNameForUnknownObjectOfType("s_carr_id", EAbapObjectType.DTEL)),
				dependencies.getDependencies());

		// Without third-party dependencies, unknown objects are left out.
		thirdPartyPaths = new AbapThirdPartyPathsIndex(new InMemoryStore());
		// With third-party dependencies turned off, only the known data element remains.
		assertEquals(Set.of("DTEL/MANDT"), extract(knownTypes, thirdPartyPaths, false).getDependencies());
		// With the third-party index empty, scarr falls back to an unknown object of unknown type,
		// while s_carr_id stays an unknown DTEL.
		assertEquals(Set.of("DTEL/MANDT", AbapDependencyCollection.getDependencyNameForUnknownObjectAndType("scarr"),
				AbapDependencyCollection.getDependencyNameForUnknownObjectOfType("S_CARR_ID", EAbapObjectType.DTEL)),
				extract(knownTypes, thirdPartyPaths, true).getDependencies());
	}

	/** Extracts the dependencies of the table. */
	private static TypeDependencies extract(Set<String> knownTypes, AbapThirdPartyPathsIndex thirdPartyPaths,
			boolean includeThirdParty) throws Exception {
		// Uses the plain constructor with four empty lists rather than createWithPreprocessing.
		TokenElementInfo table = new TokenElementInfo("ZFLIGHTS/TABL/ZFLIGHT.abap_ddic", ELanguage.ABAP, false,
				TABLE_SOURCE, Collections.emptyList(), Collections.emptyList(), Collections.emptyList(),
				Collections.emptyList());
		// Only the third-party paths slot is filled, and every other index slot is null.
		DependencyExtractionIndexes indexes = new DependencyExtractionIndexes(null, null, null, null, null,
				thirdPartyPaths, null, null, null, null);
		// The first settings flag is the one that turns third-party dependencies on or off.
		List<TypeDependencies> result = new AbapDdicDependencyExtractor().extractDependencies(table, indexes,
				new KnownTypes(knownTypes), new DependencyExtractionSettings(includeThirdParty, false, false, false));
		// A single table must yield exactly one set of type dependencies.
		assertEquals(1, result.size());
		return result.get(0);
	}

	/** Lookup environment over a set of known type names. */
	private record KnownTypes(Set<String> names) implements ITypeLookupEnvironment {

		@Override
		public boolean isKnownType(String typeName) {
			// Matches exact names only, so the case of a name has to match a known type.
			return names.contains(typeName);
		}

		@Override
		public boolean hasTypeWithPrefix(String prefix) {
			// True as soon as any known name starts with the prefix.
			return names.stream().anyMatch(name -> name.startsWith(prefix));
		}

		@Override
		public Optional<String> getTypeWithSuffixOverlap(String typeName) {
			// Always empty, so no name can resolve through a suffix overlap.
			return Optional.empty();
		}

		@Override
		public List<String> getAllTypesWithSuffix(String suffix) {
			// Returns every known name ending in the suffix, in set iteration order.
			return names.stream().filter(name -> name.endsWith(suffix)).toList();
		}

		@Override
		public Type lookupType(String typeName) {
			// Returns null for every name, so no lookup yields a Type object.
			return null;
		}

		/**
		 * Drops the name, so nothing is kept for later recollection.
		 */
		@Override
		public void registerUnresolvedType(String typeName) {
			// not recorded
		}

		@Override
		public Set<String> getUnresolvedTypes() {
			// Always empty, in line with registerUnresolvedType keeping nothing.
			return Collections.emptySet();
		}

		@Override
		public void clearUnresolvedTypes() {
			// nothing recorded
		}
	}
}
