package org.solmerio.engine.persistence.index.keyed.query.autocomplete;

public class IndexAutocompleter {
}
