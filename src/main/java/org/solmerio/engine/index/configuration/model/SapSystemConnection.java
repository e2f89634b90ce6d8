package org.solmerio.engine.index.configuration.model;

import java.util.Objects;

import org.solmerio.lib.commons.string.StringUtils;

/** A representation of an SAP system connection, currently only containing the identifer of that connection. */
public class SapSystemConnection {

    /** Identifier of the SAP connection. */
    private final String connectionIdentifier;

    /** Constructor */
    public SapSystemConnection(String connectionIdentifier) {
        this.connectionIdentifier = connectionIdentifier;
    }

    /** Returns the identifier of the SAP connection */
    public String getConnectionIdentifier() {
        return connectionIdentifier;
    }

    /** Returns true if the SAP connection is empty. */
    public boolean isEmpty() {
        // A null identifier also counts as empty.
        return StringUtils.isEmpty(this.connectionIdentifier);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The exact class is compared, so an instance never equals an instance of a subclass.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SapSystemConnection that = (SapSystemConnection) o;
        // Objects.equals lets two connections with null identifiers compare equal.
        return Objects.equals(connectionIdentifier, that.connectionIdentifier);
    }

    @Override
    public int hashCode() {
        // This is derived from the same single field as equals, which keeps the two consistent.
        return Objects.hash(connectionIdentifier);
    }
}
